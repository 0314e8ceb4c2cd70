package com.hh.frame.dbcmd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.JdbcBean;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The UI's part in tests: collects what the back end sends and waits for run_end as a UI would.
 */
class ConsoleUi extends AbsCmdUIServ {
    static final JdbcBean PG = bean("PG", "jdbc:postgresql://127.0.0.1:5432/test", "postgres");
    static final JdbcBean MYSQL = bean("MYSQL", "jdbc:mysql://127.0.0.1:3306/test", "root");

    final StringBuffer out = new StringBuffer();
    final List<String> replaced = new ArrayList<>();
    int clears;
    final Semaphore ended = new Semaphore(0);

    ConsoleUi(JdbcBean jdbc) throws Exception {
        super(jdbc);
    }

    private static JdbcBean bean(String name, String url, String user) {
        String pass = System.getenv(name + "_PASSWORD");
        return new JdbcBean(env(name + "_URL", url), env(name + "_USER", user), pass == null ? "" : pass);
    }

    private static String env(String name, String dflt) {
        String v = System.getenv(name);
        return v == null ? dflt : v;
    }

    /** Runs statements straight on the database, for set-up and clean-up. */
    static void exec(JdbcBean jdbc, String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection(jdbc.getUrl(), jdbc.getUser(), jdbc.getPassword()); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Types each line, waiting for its run to end, and returns all that came back. */
    String type(String... lines) throws InterruptedException {
        int from = out.length();
        for (String line : lines) {
            runsql(line);
            waitEnd();
        }
        return out.substring(from);
    }

    void waitEnd() throws InterruptedException {
        assertTrue(ended.tryAcquire(30, TimeUnit.SECONDS), "run_end not reached");
    }

    @Override
    public void run_start() {
    }

    @Override
    public void run_end() {
        ended.release();
    }

    @Override
    public void sendStr2TextPanel(String str) {
        out.append(str);
    }

    @Override
    public void sendTop2TextPanel(String str) {
        out.append(str);
    }

    @Override
    public List<String> getFileLines(String filePath) throws Exception {
        return Files.readAllLines(Paths.get(filePath));
    }

    @Override
    public void replaceSql(String str) {
        replaced.add(str);
    }

    @Override
    public String getInputValue(String name) {
        return null;
    }

    @Override
    public void clearUi() {
        clears++;
    }
}
