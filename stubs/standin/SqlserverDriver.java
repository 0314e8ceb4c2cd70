/*
 * Stand-in (stubs/, see README) for a SQL Server JDBC driver and server, which can't be had here:
 * a jdbc:sqlserver: URL opens an H2 in-memory database in MSSQLServer mode, named after the URL's
 * databaseName and kept for the life of the process. Each connection first runs sqlserver-sys.sql,
 * which gives it the sys catalog views that DESC reads.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class SqlserverDriver extends StandInDriver {
    static {
        register(new SqlserverDriver());
    }

    public SqlserverDriver() {
        super("jdbc:sqlserver:");
    }

    @Override
    protected Connection open(String url, Properties info) throws SQLException {
        String db = "master";
        // Unlike the SQL Server driver, host and port are ignored.
        for (String part : url.split(";")) {
            if (part.toLowerCase().startsWith("databasename=")) {
                db = part.substring("databasename=".length());
            }
        }
        return wrap(DriverManager.getConnection("jdbc:h2:mem:" + db + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
                + ";INIT=RUNSCRIPT FROM 'classpath:standin/sqlserver-sys.sql'"), url, null, null);
    }
}
