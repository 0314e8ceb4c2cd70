package com.hh.frame.common.util.db;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnUtil {

    public static Connection getConn(JdbcBean jdbc) throws Exception {
        return DriverManager.getConnection(jdbc.getUrl(), jdbc.getUser(), jdbc.getPassword());
    }

    /**
     * Null connections and errors on close are ignored.
     */
    public static void close(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }
}
