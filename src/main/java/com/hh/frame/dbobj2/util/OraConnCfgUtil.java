package com.hh.frame.dbobj2.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Oracle server output (DBMS_OUTPUT) on a connection.
 */
public class OraConnCfgUtil {

    public static void enableOutput(Connection conn) throws SQLException {
        call(conn, "begin dbms_output.enable(null); end;");
    }

    public static void disableOutput(Connection conn) throws SQLException {
        call(conn, "begin dbms_output.disable; end;");
    }

    /**
     * The lines waiting in DBMS_OUTPUT, each followed by a line break; "" when there are none.
     */
    public static String getOutput(Connection conn) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (CallableStatement cs = conn.prepareCall("begin dbms_output.get_line(?, ?); end;")) {
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.registerOutParameter(2, Types.INTEGER);
            while (true) {
                cs.execute();
                if (cs.getInt(2) != 0) {
                    return sb.toString();
                }
                sb.append(cs.getString(1) == null ? "" : cs.getString(1)).append("\n");
            }
        }
    }

    private static void call(Connection conn, String sql) throws SQLException {
        try (CallableStatement cs = conn.prepareCall(sql)) {
            cs.execute();
        }
    }
}
