/*
 * Checks, without a database, the text helpers that statement handling relies on: comment
 * trimming, dropping end marks per dialect, finding variable names, spotting PL/SQL units and
 * matching leading tokens. It also checks the English and Chinese success messages of DbInfoUtil.
 * Each test calls static methods directly and compares exact strings, so any change in spacing or
 * wording in those helpers shows up here.
 */
package com.hh.frame.dbcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.lang.LangEnum;
import com.hh.frame.test.TestUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The text rules the dialect and run tools rest on, and the success messages.
 */
class SqlTextRulesTest {

    @Test
    void commentsAreTrimmedAtTheBeginningAndEnd() {
        // Leading spaces, block comments and line comments are all stripped, even a block comment
        // that spans a line break, up to the first code.
        assertEquals("select 1", SqlStrUtil.trimSqlCmtAtBegin("  /* a */ -- b\n /* c\n */select 1"));
        // A block comment that never closes takes the rest of the text, so nothing is left.
        assertEquals("", SqlStrUtil.trimSqlCmtAtBegin("/* open"));
        // The multi-line variant stops at a line comment: only the block comment and the space
        // before it go.
        assertEquals("-- b\nselect 1", SqlStrUtil.trimMultiLineCmtAtBegin(" /* a */ -- b\nselect 1"));
        // Dashes inside single or double quotes do not start a comment. The trailing comment and
        // the semicolon inside it go, but the space before the comment stays.
        assertEquals("select '--', \"--\" ", SqlStrUtil.trimSqlCmtAtEnd("select '--', \"--\" -- x;"));
    }

    @Test
    void endMarksAreDroppedButPlsqlKeepsItsSemicolon() {
        // Spaces on both sides are trimmed along with the semicolon.
        assertEquals("@ run.sql", SqlStrUtil.removeSemi(" @ run.sql; "));
        assertEquals("desc t", SqlStrUtil.removeEnd("desc t;", ';'));
        // For pgsql both the trailing semicolon and a slash line go.
        assertEquals("select 1", SqlStrUtil.trim(DBTypeEnum.pgsql, " select 1;\n /\n"));
        // A dollar-quoted block loses only its final semicolon; the one inside the quotes stays.
        assertEquals("do $$ begin perform 1; end $$", SqlStrUtil.trim(DBTypeEnum.pgsql, "do $$ begin perform 1; end $$;"));
        assertEquals("begin select 1; end", SqlStrUtil.trim(DBTypeEnum.mysql, "begin select 1; end;"));
        assertEquals("select 1 from dual", SqlStrUtil.trim(DBTypeEnum.oracle, "select 1 from dual;"));
        // Unlike the plain oracle select above, a dm block keeps the semicolon after end; only the
        // slash line is dropped.
        assertEquals("declare x int;\nbegin null; end;", SqlStrUtil.trim(DBTypeEnum.dm, "declare x int;\nbegin null; end;\n/"));
    }

    @Test
    void varsAreNamesOutsideCommentsAndColonNamesOutsideQuotes() {
        // The expected names are a and b_1. Skipped: ':x' and ":y" in quotes, the v::int cast, :c
        // and :d in comments, and the := assignment. The second :a is listed only once, so names
        // keep their order of first use.
        String sql = "select :a, ':x', \":y\", v::int -- :c\n /* :d */ from t where w := :b_1 and :a";
        assertEquals(Arrays.asList("a", "b_1"), SqlStrUtil.getVars(sql, ':'));
        // With & the name inside single quotes counts, the dashes in those quotes are not a
        // comment, and &x after a real line comment is skipped.
        assertEquals(Arrays.asList("id", "n"), SqlStrUtil.getVars("select &id, '&n -- x' from t -- &x", '&'));
    }

    @Test
    void oraclePlsqlUnitsAreRecognised() {
        // A leading comment is skipped and the keyword matches in any case.
        assertTrue(SqlStrUtil.oraNeedFix("-- c\nDECLARE x number;"));
        assertTrue(SqlStrUtil.oraNeedFix("create or replace type body t as"));
        assertTrue(SqlStrUtil.oraNeedFix("CREATE TRIGGER tr"));
        assertFalse(SqlStrUtil.oraNeedFix("create table t (a int)"));
        // The word begin inside a string literal does not make a PL/SQL unit.
        assertFalse(SqlStrUtil.oraNeedFix("select 'begin' from dual"));
    }

    @Test
    void tokensMatchWholeLeadingWordsIgnoringCase() {
        // Tokens match across runs of spaces and tabs, in any case.
        assertTrue(TestUtil.startWithTokenIgnoreAll("drop  TABLE\tt", "drop", "table"));
        // Every token must be present; text shorter than the token list fails.
        assertFalse(TestUtil.startWithTokenIgnoreAll("drop", "drop", "table"));
        // A token must be a whole word, not the start of a longer one.
        assertFalse(TestUtil.startWithTokenIgnoreAll("droptable t", "drop"));
        assertTrue(TestUtil.startWithAnyTokenIgnoreCase("DESCRIBE t", new String[] { "DESC", "DESCRIBE" }));
        // describe does not count as the whole word desc.
        assertFalse(TestUtil.startWithAnyTokenIgnoreCase("describe t", "desc"));
        assertFalse(TestUtil.startWithAnyTokenIgnoreCase("  ", "desc"));
    }

    @Test
    void successMessagesInEnglishAndChinese() {
        // A count of 0 still uses the singular row; 2 uses rows.
        assertEquals("0 row selected", DbInfoUtil.getSelSucInfo(0, LangEnum.EN));
        assertEquals("2 rows selected", DbInfoUtil.getSelSucInfo(2, LangEnum.EN));
        // Each statement runs with count 1. A leading comment is skipped. set and \copy give a
        // generic message, a DO block gives the procedure message, and create user and select give
        // the empty string.
        String[][] cases = { { "insert into t values (1)", "1 row inserted" }, { "-- c\nupdate t set a = 1", "1 row updated" },
                { "set x = 1", "executed successfully" }, { "\\copy t to 'f'", "executed successfully" }, { "commit", "commit complete" },
                { "create materialized view v as select 1", "view created" }, { "create or replace function f", "function created" },
                { "create package body p", "package body created" }, { "create or replace package p", "package created" },
                { "drop index i", "index dropped" }, { "alter table t add c int", "table altered" }, { "create sequence s", "sequence created" },
                { "create type t", "type created" }, { "drop trigger tr", "trigger dropped" }, { "create synonym s for t", "synonym created" },
                { "DO $$ begin end $$", "procedure executed successfully" }, { "create user u", "" }, { "select 1", "" } };
        for (String[] c : cases) {
            // The statement itself is the failure message, so a broken case names itself.
            assertEquals(c[1], DbInfoUtil.getExecSucInfo(c[0], 1, LangEnum.EN), c[0]);
        }
        assertEquals("同义词 已创建", DbInfoUtil.getExecSucInfo("create synonym s for t", 1, LangEnum.ZH));
    }

    @Test
    void dbInfoUtilMainPrintsItsSamples() throws Exception {
        // stdout is saved so it can be put back after main has printed.
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8, so the Chinese lines decode whole from the buffer.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            DbInfoUtil.main(new String[0]);
        } finally {
            // Restored in finally so later tests print normally even if main throws.
            System.setOut(stdout);
        }
        // Splitting on \R accepts any line ending; main must print exactly these eleven lines in
        // this order.
        assertEquals(Arrays.asList("2 rows selected", "2 行 已选择", "2 rows deleted", "1 行 已更新", "表 已创建", "表 已删除", "索引 已删除", "数据库 已删除", "数据库 已更改",
                "过程 执行成功", "procedure executed successfully"), Arrays.asList(new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\\R")));
    }
}
