/*
 * Stand-in (stubs/, see README): the base of the JDBC drivers that stand in here for servers that
 * can't be had. Each hands its URL to a database that runs here and returns that connection behind
 * a proxy that reports the original URL, so the library tells the database type as it would.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements Driver {
    private final String prefix;

    protected StandInDriver(String prefix) {
        this.prefix = prefix;
    }

    /** Called from each driver's static block, as JDBC drivers register themselves. */
    protected static void register(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the connection for a URL this driver accepts. */
    protected abstract Connection open(String url, Properties info) throws SQLException;

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? open(url, info) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * target behind a proxy whose metadata reports url; the methods of extraType, when given, are
     * answered by extra.
     */
    protected static Connection wrap(Connection target, String url, Class<?> extraType, Object extra) {
        Class<?>[] types = extraType == null ? new Class<?>[] { Connection.class } : new Class<?>[] { Connection.class, extraType };
        return (Connection) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), types, (proxy, m, args) -> {
            if (m.getDeclaringClass() == extraType) {
                return invoke(m, extra, args);
            }
            Object result = invoke(m, target, args);
            // Statements come back unwrapped, so their getConnection gives the inner connection,
            // unlike a real driver's.
            if (!m.getName().equals("getMetaData")) {
                return result;
            }
            return Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                    (p, md, mdArgs) -> md.getName().equals("getURL") ? url : md.getName().equals("getConnection") ? proxy : invoke(md, result, mdArgs));
        });
    }

    protected static Object invoke(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
