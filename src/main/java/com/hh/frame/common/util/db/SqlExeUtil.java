package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlExeUtil {

    public static boolean execute(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            return stmt.execute(sql);
        }
    }

    public static int executeUpdate(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }
}
