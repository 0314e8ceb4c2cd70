/*
 * Stand-in (stubs/, see README) for the hhdb JDBC driver and server, which can't be had here: a
 * jdbc:hhdbsql: URL opens the same address through the PostgreSQL driver, and the connection is
 * also an HHConnection whose copy API hands on to PostgreSQL's. The hhdb server names its catalogs
 * hh_ where PostgreSQL says pg_: the statement text handed on has those names in their pg_ form.
 */
package org.hhdbsql;

import org.hhdbsql.copy.CopyManager;
import org.postgresql.PGConnection;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Pattern;

import standin.StandInDriver;

public class Driver extends StandInDriver {
    private static final String PREFIX = "jdbc:hhdbsql:";
    private static final Pattern CATALOG = Pattern.compile("\\bhh_(catalog|class|namespace|proc|attribute|attrdef|constraint|description"
            + "|views|matviews|sequence|get_expr|get_function_arguments)\\b");

    static {
        register(new Driver());
    }

    public Driver() {
        super(PREFIX);
    }

    @Override
    protected Connection open(String url, Properties info) throws SQLException {
        Connection pg = DriverManager.getConnection("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
        HHConnection hh = () -> new CopyManager(pg.unwrap(PGConnection.class).getCopyAPI());
        return wrap((Connection) toPg(pg, Connection.class), url, HHConnection.class, hh);
    }

    /**
     * target behind a proxy that hands on the SQL text of prepare*, nativeSQL, execute* and addBatch
     * with the hh_ catalog names in their pg_ form; the statements it returns do the same.
     */
    private static Object toPg(Object target, Class<?> type) {
        return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
            if (args != null && args[0] instanceof String && m.getName().matches("prepare.*|nativeSQL|execute.*|addBatch")) {
                args[0] = CATALOG.matcher((String) args[0]).replaceAll("pg_$1");
            }
            Object result = invoke(m, target, args);
            // Only Statement results are wrapped, so a statement's getConnection gives the bare
            // PostgreSQL connection, unlike a real driver.
            return result instanceof Statement ? toPg(result, m.getReturnType()) : result;
        });
    }
}
