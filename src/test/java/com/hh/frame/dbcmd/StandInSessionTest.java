/*
 * Runs whole console sessions through ConsoleUi on two JDBC URLs: the PostgreSQL settings of
 * ConsoleUi.PG with the scheme changed to jdbc:hhdbsql:, and a jdbc:sqlserver: URL with
 * databaseName dbcmd. Each type call returns the echoed output up to the next SQL> prompt, and the
 * tests compare that text exactly or by substring.
 */
package com.hh.frame.dbcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbcmd.run.SqlserverRunTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Sessions on the hhdb and SQL Server stand-ins of stubs/.
 */
class StandInSessionTest {

    @Test
    void hhdbSessionRunsSqlBlocksCopyAndDesc() throws Exception {
        JdbcBean pg = ConsoleUi.PG;
        // Host, user and password stay those of PG; only the URL scheme changes, so the hhdbsql
        // driver opens it.
        ConsoleUi ui = new ConsoleUi(new JdbcBean(pg.getUrl().replace("jdbc:postgresql:", "jdbc:hhdbsql:"), pg.getUser(), pg.getPassword()));
        Path file = Files.createTempFile("dbcmd", ".csv");
        try {
            // Both tables are created in one call before any output is checked.
            ui.type("create table dbcmd_h1 (id int, name text);", "create table dbcmd_h2 (id int, name text);");
            assertEquals("\n2 行 已插入\nSQL>", ui.type("insert into dbcmd_h1 values (1, 'a'), (2, 'b');"));
            // The procedure message comes before the notice text raised inside the block.
            assertEquals("\n过程 执行成功\nhi\nSQL>", ui.type("do $$ begin raise notice 'hi'; end $$;"));
            // The table is copied out to the temp file and then back into the second table, and
            // each direction reports COPY 2.
            assertTrue(ui.type("\\copy dbcmd_h1 to '" + file + "' csv;").contains("COPY 2"));
            assertTrue(ui.type("\\copy dbcmd_h2 from '" + file + "' csv;").contains("COPY 2"));
            assertTrue(ui.type("select * from dbcmd_h2;").contains("2  b   \n2 行 已选择"));
            assertTrue(ui.type("desc dbcmd_h1;").contains("\nname        text    f             2  "));
        } finally {
            // Cleanup runs in finally: tables are dropped while the session is open, then it is
            // closed before the file is deleted.
            ui.type("drop table dbcmd_h1;", "drop table dbcmd_h2;");
            ui.close();
            Files.delete(file);
        }
    }

    @Test
    void sqlserverBatchesEndAtGoLinesAndDescReadsCatalog() throws Exception {
        JdbcBean jdbc = new JdbcBean("jdbc:sqlserver://localhost;databaseName=dbcmd", "sa", "");
        ConsoleUi ui = new ConsoleUi(jdbc);
        // A continuation line echoes its number, padded, and a lone go line ends the batch with no
        // semicolon.
        assertEquals("\n   2\n表 已创建\nSQL>", ui.type("create table t (id int, name varchar(20))", "go"));
        // The word go inside a string literal does not end the batch, while an upper-case GO line
        // does; the continuation lines are numbered 2 to 4.
        assertEquals("\n   2\n   3\n   4\n2 行 已插入\nSQL>", ui.type("insert into t values", "(1, 'a go'),", "(2, 'b')", "GO"));
        assertEquals("\nID NAME\n-- ----\n1  a go\n1 行 已选择\nSQL>", ui.type("select top 1 * from t order by id;"));
        Connection conn = ConnUtil.getConn(jdbc);
        // A separate connection runs the update through SqlserverRunTool with the go batch type;
        // the console session then sees the double space kept in the value.
        new SqlserverRunTool(conn).runSql("update t set name = 'b  c' where id = 2\ngo", DbCmdType.SQLSERVER_GO);
        conn.close();
        assertTrue(ui.type("select name from t where id = 2;").contains("\nb  c\n"));
        // DESCRIBE reads the catalog; null columns show as ____null and the row count follows.
        assertTrue(ui.type("DESCRIBE t").contains("\n2  NAME        20       ____null  ____null 1             CHARACTER VARYING\n2 行 已选择"));
        assertEquals("\n对象不存在\nSQL>", ui.type("desc nosuch"));
        ui.close();
    }
}
