package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;

/**
 * Tells the database type from the JDBC URL prefix.
 */
public class DriverUtil {
    private static final String[] PREFIXES = { "jdbc:oracle:", "jdbc:dm:", "jdbc:mysql:", "jdbc:postgresql:", "jdbc:hhdbsql:", "jdbc:sqlserver:" };
    private static final DBTypeEnum[] TYPES = { DBTypeEnum.oracle, DBTypeEnum.dm, DBTypeEnum.mysql, DBTypeEnum.pgsql, DBTypeEnum.hhdb, DBTypeEnum.sqlserver };

    public static DBTypeEnum getDbType(JdbcBean jdbc) throws Exception {
        return getDbType(jdbc.getUrl());
    }

    /**
     * Reads the URL the driver reports for the open connection.
     */
    public static DBTypeEnum getDbType(Connection conn) throws Exception {
        return getDbType(conn.getMetaData().getURL());
    }

    private static DBTypeEnum getDbType(String url) throws Exception {
        for (int i = 0; i < PREFIXES.length; i++) {
            if (url != null && url.startsWith(PREFIXES[i])) {
                return TYPES[i];
            }
        }
        throw new Exception("unknown database type of JDBC URL: " + url);
    }
}
