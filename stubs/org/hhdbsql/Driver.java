/*
 * Stand-in (stubs/, see README) for the hhdb JDBC driver and server, which can't be had here: a
 * jdbc:hhdbsql: URL opens the same address through the PostgreSQL driver, and the connection is
 * also an HHConnection whose copy API hands on to PostgreSQL's.
 */
package org.hhdbsql;

import org.hhdbsql.copy.CopyManager;
import org.postgresql.PGConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import standin.StandInDriver;

public class Driver extends StandInDriver {
    private static final String PREFIX = "jdbc:hhdbsql:";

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
        return wrap(pg, url, HHConnection.class, hh);
    }
}
