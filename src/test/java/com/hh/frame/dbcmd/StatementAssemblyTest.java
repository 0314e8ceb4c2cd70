/*
 * Feeds lines to a DbCmdTool built from a DBTypeEnum alone and checks three things: when a
 * statement is complete (isDone), which DbCmdType it gets (toType) and the text it keeps
 * (toString). The put helper resets before each feed, so one tool serves many cases, and a
 * tool.put after it adds to the statement just built. The cases cover the quoting and comment
 * rules shared by every dialect, then the end rules of the oracle, dm, pgsql, mysql and sqlserver
 * dialects.
 */
package com.hh.frame.dbcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * Statement assembly with no connection, as new DbCmdTool(DBTypeEnum) gives it.
 */
class StatementAssemblyTest {

    /**
     * Resets first so lines and type from the previous case do not leak in; returns the tool so
     * calls can chain.
     */
    private static DbCmdTool put(DbCmdTool tool, String... lines) {
        tool.reset();
        for (String line : lines) {
            tool.put(line);
        }
        return tool;
    }

    @Test
    void everyDialectEndsAtASemicolonOutsideQuotesAndComments() {
        // Every enum value is run, so any dialect must keep these shared rules.
        for (DBTypeEnum type : DBTypeEnum.values()) {
            DbCmdTool tool = new DbCmdTool(type);
            // Semicolons inside single and double quotes do not count, and the quote opened at 'x
            // carries on to the next line.
            assertFalse(put(tool, "select ';' as \"a;\", 'x").isDone(), type.name());
            // The quote closes here, but the next semicolon falls inside a block comment that is
            // still open.
            tool.put("y;' /* z;");
            assertFalse(tool.isDone(), type.name());
            // Once the comment closes, the semicolon after from t ends the statement; the
            // apostrophe in the trailing line comment opens nothing.
            tool.put("*/ from t; -- it's done");
            assertTrue(tool.isDone(), type.name());
            assertEquals(DbCmdType.SQL, tool.toType());
            // Lines are joined with \n and kept as typed, comments included.
            assertEquals("select ';' as \"a;\", 'x\ny;' /* z;\n*/ from t; -- it's done", tool.toString());
            tool.reset();
            assertNull(tool.toType());
            assertEquals("", tool.toString());
        }
    }

    @Test
    void oracleBlocksEndOnlyAtASlashLineAndQQuotesHideSemicolons() {
        DbCmdTool tool = new DbCmdTool(DBTypeEnum.oracle);
        // The q-quote forms with [] and <> both hide the semicolon inside them.
        assertTrue(put(tool, "select q'[a;b]' from dual;").isDone());
        assertTrue(put(tool, "select q'<a;b>' from dual;").isDone());
        // q'{ stays open across lines until }' closes it.
        assertFalse(put(tool, "select q'{a;").isDone());
        assertTrue(put(tool, "select q'{a;", "}' from dual;").isDone());
        // In a begin block, end; does not finish the statement; only a slash line does.
        assertFalse(put(tool, "begin", "  null;", "end;").isDone());
        tool.put("/");
        assertTrue(tool.isDone());
        assertEquals(DbCmdType.BEGIN, tool.toType());
        // The kept text still has the slash line; trim for oracle removes it, leaving the block.
        assertEquals("begin\n  null;\nend;", SqlStrUtil.trim(DBTypeEnum.oracle, tool.toString()));
        assertFalse(put(tool, "create or replace procedure p is", "begin null; end;").isDone());
        assertTrue(put(tool, "create or replace procedure p is", "begin null; end;", "/").isDone());
        // create type also waits for a slash line despite its semicolon.
        assertFalse(put(tool, "create type tp as object (a number);").isDone());
    }

    @Test
    void oracleConsoleCommandsAreOneLineTypes() {
        // Under dm, these console commands are complete on one line without a semicolon, and print
        // also accepts one.
        DbCmdTool tool = new DbCmdTool(DBTypeEnum.dm);
        String[][] cases = { { "exec p(1)", "ORA_EXEC" }, { "VAR x NUMBER", "ORA_VAR" }, { "print x;", "ORA_PRINT" }, { "set serveroutput on", "ORA_SET" },
                { "show user", "ORA_SHOW" }, { "define a = 1", "ORA_DEFINE" }, { "@ run.sql", "FILE_CMD" }, { "DESCRIBE t", "DESC" }, { "prompt hi", "PROMPT" } };
        for (String[] c : cases) {
            assertTrue(put(tool, c[0]).isDone(), c[0]);
            assertEquals(c[1], tool.toType().name());
        }
    }

    @Test
    void substitutionVariablesAreAskedThenReplaced() {
        // &lit inside quotes counts too. Names come back upper-cased, so &id and &ID are one
        // input, while &idx stays separate from &id.
        DbCmdTool tool = put(new DbCmdTool(DBTypeEnum.oracle), "select '&lit' from t where a = &id and b = &Name and c = &ID and d = &idx;");
        assertEquals(new HashSet<>(Arrays.asList("LIT", "ID", "NAME", "IDX")), tool.getInputNames());
        tool.addInput("LIT", "SCOTT");
        tool.addInput("ID", "7");
        tool.addInput("NAME", "'x'");
        tool.addInput("IDX", "8");
        // Values replace names both inside and outside quotes. ID's 7 fills both of its places,
        // and &idx gets 8, not 7 followed by x.
        assertEquals("select 'SCOTT' from t where a = 7 and b = 'x' and c = 7 and d = 8;", tool.toString());
    }

    @Test
    void pgDollarQuotesHideSemicolonsUntilTheirOwnTag() {
        DbCmdTool tool = new DbCmdTool(DBTypeEnum.pgsql);
        // A $ inside an identifier does not open a dollar quote.
        assertTrue(put(tool, "select 1 as a$b;").isDone());
        // Inside the $body$ tag, $$ and a semicolon do not close it; only the same tag does.
        assertFalse(put(tool, "do $body$ begin", "perform '$$;';").isDone());
        tool.put("end $body$;");
        assertTrue(tool.isDone());
        assertEquals(DbCmdType.PG_DO, tool.toType());
        // $$$$ is an empty dollar quote that opens and closes at once.
        assertTrue(put(tool, "select $$$$ as e;").isDone());
        assertEquals(DbCmdType.PG_COPY, put(tool, "\\copy t to 'f' csv;").toType());
        // \i is complete without a semicolon and is marked as a file command.
        assertTrue(put(tool, "\\i f.sql").isDone() && tool.isOutFile());
        assertEquals(DbCmdType.PG_CMD, put(tool, "\\dt").toType());
    }

    @Test
    void mysqlDelimiterBackticksAndVersionedComments() {
        DbCmdTool tool = new DbCmdTool(DBTypeEnum.mysql);
        // The DELIMITER line is complete on its own.
        assertTrue(put(tool, "DELIMITER $$").isDone());
        assertEquals(DbCmdType.MYSQL_DELIMETER, tool.toType());
        // The new delimiter outlasts reset: a semicolon no longer ends a statement, while $$ does
        // and is left out of the kept text.
        assertFalse(put(tool, "select 1;").isDone());
        tool.put("select 2$$");
        assertTrue(tool.isDone());
        assertEquals("select 1;\nselect 2", tool.toString());
        // Puts the delimiter back to the semicolon for the cases that follow.
        assertTrue(put(tool, "DELIMITER ;").isDone());
        // Backticks hide semicolons the way quotes do.
        assertFalse(put(tool, "select `a;").isDone());
        assertTrue(put(tool, "select `a;", "b` from t;").isDone());
        assertEquals(DbCmdType.MYSQL_CMT_STMT, put(tool, "/*!40101 SET x = 1 */;").toType());
        assertEquals(DbCmdType.COMMENT, put(tool, "## note").toType());
    }

    @Test
    void sqlserverGoLineEndsABatchAndProceduresNeedIt() {
        DbCmdTool tool = new DbCmdTool(DBTypeEnum.sqlserver);
        // A statement without a terminator waits for a go line, which matches with spaces around
        // it and in any case.
        assertFalse(put(tool, "insert into t values (1)").isDone());
        assertTrue(put(tool, "insert into t values (1)", " GO ").isDone());
        // In create procedure a semicolon does not end it; only the go line does.
        assertFalse(put(tool, "create procedure p as", "select 1;").isDone());
        assertTrue(put(tool, "create procedure p as", "select 1;", "go").isDone());
    }
}
