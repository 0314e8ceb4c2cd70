/*
 * Stand-in (stubs/, see README) for the hhdb driver's connection type, which no registry serves.
 */
package org.hhdbsql;

import org.hhdbsql.copy.CopyManager;

import java.sql.SQLException;

public interface HHConnection {
    CopyManager getCopyAPI() throws SQLException;
}
