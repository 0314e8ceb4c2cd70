/*
 * Stand-in (stubs/, see README) for the hhdb driver's copy API: hands on to the PostgreSQL
 * driver's CopyManager of the connection behind it.
 */
package org.hhdbsql.copy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class CopyManager {
    private final org.postgresql.copy.CopyManager pgCopy;

    public CopyManager(org.postgresql.copy.CopyManager pgCopy) {
        this.pgCopy = pgCopy;
    }

    /** Runs COPY ... FROM STDIN fed from the stream; returns the row count. */
    public long copyIn(String sql, InputStream from) throws SQLException, IOException {
        return pgCopy.copyIn(sql, from);
    }

    /** Runs COPY ... TO STDOUT into the stream; returns the row count. */
    public long copyOut(String sql, OutputStream to) throws SQLException, IOException {
        return pgCopy.copyOut(sql, to);
    }
}
