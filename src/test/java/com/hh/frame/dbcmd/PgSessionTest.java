package com.hh.frame.dbcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.dbcmd.db.OraCmdTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sessions on PostgreSQL, typed line by line as a UI hands them on.
 */
class PgSessionTest {
    private ConsoleUi ui;

    @BeforeAll
    static void create() throws Exception {
        drop();
        ConsoleUi.exec(ConsoleUi.PG, "create table dbcmd_t (id int primary key, name varchar(20) default 'x')", "create table dbcmd_t2 (like dbcmd_t)",
                "insert into dbcmd_t values (1, 'a'), (2, null)");
    }

    @AfterAll
    static void drop() throws Exception {
        ConsoleUi.exec(ConsoleUi.PG, "drop table if exists dbcmd_t, dbcmd_t2, dbcmd_t3 cascade", "drop sequence if exists dbcmd_s",
                "drop function if exists dbcmd_f", "drop procedure if exists dbcmd_p");
    }

    @BeforeEach
    void open() throws Exception {
        ui = new ConsoleUi(ConsoleUi.PG);
    }

    @AfterEach
    void close() {
        ui.close();
    }

    @Test
    void typedLinesGiveTableUpdateMessageOrError() throws Exception {
        assertEquals("\n   2\nn c   \n- ----\n1 中文\n1 行 已选择\nSQL>", ui.type("select 1 as n,", "'中文' as c;"));
        assertEquals("\n表 已创建\nSQL>\n2 行 已插入\nSQL>", ui.type("create table dbcmd_t3 (id int);", "insert into dbcmd_t3 values (1), (2);"));
        assertTrue(ui.type("select * from dbcmd_nosuch;").contains("relation \"dbcmd_nosuch\" does not exist"));
    }

    @Test
    void blocksAndCallsPrintTheirNoticesAfterTheSuccessMessage() throws Exception {
        assertEquals("\n   2\n   3\n过程 执行成功\none\ntwo $$\nSQL>",
                ui.type("do $tag$", "begin raise notice 'one'; raise notice 'two $$'; end", "$tag$;"));
        ui.type("create procedure dbcmd_p(x int) language plpgsql as $$ begin raise notice 'got %', x; end $$;");
        assertEquals("\n过程 执行成功\ngot 7\nSQL>", ui.type("call dbcmd_p(7);"));
        assertEquals("\n过程 执行成功\nSQL>\n提交完成\nSQL>", ui.type("begin;", "commit;"));
        assertTrue(ui.type("do $$ begin perform 1/0; end $$;").contains("division by zero"));
    }

    @Test
    void copyMovesRowsThroughALocalFileAndRunsOnTheServer() throws Exception {
        Path file = Files.createTempDirectory("dbcmd").resolve("a b.csv");
        assertTrue(ui.type("\\copy dbcmd_t to '" + file + "' csv;").endsWith("执行成功, COPY 2\nSQL>"));
        assertEquals(Arrays.asList("1,a", "2,"), Files.readAllLines(file));
        assertTrue(ui.type("\\copy dbcmd_t2 (id, name) FROM '" + file + "' csv;").contains("COPY 2"));
        assertTrue(ui.type("select * from dbcmd_t2;").contains("2 行 已选择"));
        assertTrue(ui.type("copy dbcmd_t to '/tmp/dbcmd_server.csv' csv;").contains("COPY 2"));
        Files.delete(Paths.get("/tmp/dbcmd_server.csv"));
        Files.delete(file);
        Files.delete(file.getParent());
    }

    @Test
    void descDescribesEachKindOfObject() throws Exception {
        ConsoleUi.exec(ConsoleUi.PG, "create view dbcmd_v as select * from dbcmd_t", "create materialized view dbcmd_mv as select * from dbcmd_t",
                "create function dbcmd_f(a int, b text) returns int language sql as 'select 1'", "create sequence dbcmd_s");
        String table = ui.type("desc dbcmd_t;");
        assertTrue(table.contains("name        character varying(20) f             2  'x'::character varying f") && table.contains("2 行 已选择"), table);
        assertTrue(ui.type("DESCRIBE dbcmd_v;").contains(" dbcmd_v   public"));
        assertTrue(ui.type("desc dbcmd_mv").contains(" dbcmd_mv   public"));
        assertTrue(ui.type("desc dbcmd_f;").contains("a integer, b text"));
        assertTrue(ui.type("desc dbcmd_s;").contains("Increment"));
        assertTrue(ui.type("desc PUBLIC.DBCMD_T;").contains("2 行 已选择"));
        assertEquals("\n对象不存在\nSQL>\n对象不存在\nSQL>", ui.type("desc \"DBCMD_T\";", "desc dbcmd_nosuch;"));
    }

    @Test
    void commandWithoutOutputShowsNoEarlierResult() throws Exception {
        ui.type("select 1 as n;");
        assertEquals("\nSQL>", ui.type("\\dt"));
    }

    @Test
    void oracleVarCommandDropsItsSemicolon() throws Exception {
        OraCmdTool tool = new OraCmdTool(ConsoleUi.PG);
        for (String line : new String[] { "var x number;", "var x;" }) {
            tool.reset();
            tool.put(line);
            tool.hasOutPut();
        }
        assertEquals("X\nnumber\n", tool.getOutPut());
        tool.close();
    }

    @Test
    void cancelStopsTheRunningStatement() throws Exception {
        long start = System.nanoTime();
        ui.runsql("select pg_sleep(20);");
        Thread.sleep(1000);
        ui.cancel();
        ui.waitEnd();
        ui.waitEnd();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        assertTrue(ui.type("select 1 as n;").contains("1 行 已选择"));
    }

    @Test
    void scriptsAndMultiLinePastesRunEachLine() throws Exception {
        Path file = Files.createTempFile("dbcmd", ".sql");
        Files.write(file, Arrays.asList("select 1 as a", ";", "select 2 as b;"));
        String out = ui.type("\\i " + file);
        Files.delete(file);
        assertTrue(out.contains("a\n-\n1\n1 行 已选择") && out.contains("b\n-\n2\n1 行 已选择"), out);
        ui.Paste("select 3 as c;\nselect 4 as d;");
        ui.waitEnd();
        ui.impLines(Arrays.asList("select 5 as e;"));
        ui.waitEnd();
        assertTrue(ui.out.toString().contains("c\n-\n3") && ui.out.toString().contains("d\n-\n4") && ui.out.toString().contains("e\n-\n5"));
    }

    @Test
    void upAndDownWalkTheHistory() throws Exception {
        ui.type("select 1;", "select", "2;");
        ui.up();
        ui.up();
        ui.up();
        ui.down();
        ui.down();
        ui.down();
        assertEquals(Arrays.asList("select\n2;", "select 1;", "select\n2;", "", ""), ui.replaced);
    }
}
