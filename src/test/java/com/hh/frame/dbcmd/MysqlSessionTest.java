package com.hh.frame.dbcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sessions on MariaDB through the MySQL tools, typed line by line as a UI hands them on.
 */
class MysqlSessionTest {
    private ConsoleUi ui;

    @BeforeAll
    static void create() throws Exception {
        drop();
        ConsoleUi.exec(ConsoleUi.MYSQL, "create table dbcmd_t (id int, name varchar(20))", "insert into dbcmd_t values (1, 'a'), (2, null), (3, 'c')");
    }

    @AfterAll
    static void drop() throws Exception {
        ConsoleUi.exec(ConsoleUi.MYSQL, "drop table if exists dbcmd_t, dbcmd_t2", "drop view if exists dbcmd_v", "drop procedure if exists dbcmd_p", "drop procedure if exists dbcmd_p2",
                "drop function if exists dbcmd_f");
    }

    @BeforeEach
    void open() throws Exception {
        ui = new ConsoleUi(ConsoleUi.MYSQL);
    }

    @AfterEach
    void close() {
        ui.close();
    }

    @Test
    void typedLinesGiveTableUpdateMessageOrError() throws Exception {
        assertEquals("\n   2\nn c   \n- ----\n1 中文\n1 行 已选择\nSQL>", ui.type("select 1 as n,", "'中文' as c;"));
        assertEquals("\n表 已创建\nSQL>\n2 行 已插入\nSQL>", ui.type("create table dbcmd_t2 (id int);", "insert into dbcmd_t2 values (1), (2);"));
        assertEquals("\nTable 'test.dbcmd_nosuch' doesn't exist\nSQL>", ui.type("select * from dbcmd_nosuch;"));
    }

    @Test
    void resultsArePagedAndNullShowsTheChosenSign() throws Exception {
        ui.setPars(2, "<null>");
        assertEquals("\nid name  \n-- ------\n1  a     \n2  <null>\n\nid name\n-- ----\n3  c   \n3 行 已选择\nSQL>", ui.type("select * from dbcmd_t order by id;"));
        assertEquals("\nid\n--\n1 \n2 \n\nid\n--\n2 行 已选择\nSQL>", ui.type("select id from dbcmd_t where id < 3 order by id;"));
    }

    @Test
    void mysqlDialectRunsDelimitedBodiesCallsAndComments() throws Exception {
        assertEquals("\nSQL>\n   2\n   3\n   4\n过程 已创建\nSQL>\nSQL>",
                ui.type("DELIMITER $$", "CREATE PROCEDURE dbcmd_p(IN x INT)", "BEGIN", "  select x; select ';';", "END$$", "DELIMITER ;"));
        assertEquals("\n过程 执行成功\nSQL>", ui.type("call dbcmd_p(1);"));
        assertEquals("\nSQL>\nSQL>\nSQL>", ui.type("/*!40101 SET @dbcmd_x = 1 */;", "## a comment", "-- another"));
        assertEquals("\n   2\na;b\n---\n1  \n1 行 已选择\nSQL>", ui.type("select @dbcmd_x as `a;b`", "from `dbcmd_t` limit 1;"));
    }

    @Test
    void descDescribesTablesViewsAndRoutines() throws Exception {
        ui.type("create view dbcmd_v as select id from dbcmd_t;", "create function dbcmd_f(a int) returns int return a;");
        assertTrue(ui.type("desc dbcmd_t;").contains("name  varchar(20) YES"));
        assertTrue(ui.type("desc dbcmd_v;").contains("id          int(11)     YES"));
        assertTrue(ui.type("DESCRIBE dbcmd_f;").contains("a         IN     int(11)"));
        ui.type("create procedure dbcmd_p2(out y int) select 1 into y;");
        assertTrue(ui.type("desc dbcmd_p2;").contains("y         OUT    int(11)"));
    }

    @Test
    void fileCommandRunsEachLineAndOneLinePasteIsOnlyTyped() throws Exception {
        Path file = Files.createTempFile("dbcmd", ".sql");
        Files.write(file, Arrays.asList("select 1 as a;", "select 2 as b;"));
        String out = ui.type("@" + file + ";");
        assertTrue(out.contains("a\n-\n1\n1 行 已选择") && out.contains("b\n-\n2\n1 行 已选择"), out);
        Files.delete(file);
        ui.Paste("select 9");
        assertTrue(ui.out.toString().endsWith("SQL>select 9"));
    }

    @Test
    void clearPromptCommentsAndBlankLines() throws Exception {
        ui.type("select 1 as n;");
        assertEquals("\nSQL>", ui.type("CLEAR"));
        assertEquals(1, ui.clears);
        assertEquals("\nhello there\nSQL>\nSQL>\nSQL>", ui.type("prompt hello there", "-- note", ""));
    }
}
