package com.hh.frame.sqlwin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a block or procedure call and collects the messages the server raised while it ran.
 */
public class ProcRunTool {
    private Connection conn;
    private String sql;

    public ProcRunTool(Connection conn, String sql) {
        this.conn = conn;
        this.sql = sql;
    }

    /**
     * The server's messages (PostgreSQL RAISE NOTICE and other warnings), one a line, in order.
     */
    public List<String> procRun() throws SQLException {
        List<String> lines = new ArrayList<String>();
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            for (SQLWarning w = stmt.getWarnings(); w != null; w = w.getNextWarning()) {
                lines.add(w.getMessage());
            }
        }
        return lines;
    }
}
