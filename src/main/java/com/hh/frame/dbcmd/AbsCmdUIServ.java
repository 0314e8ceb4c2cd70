/*
 * Runs an interactive SQL console behind a UI: subclasses supply the display hooks, and this class
 * feeds typed, pasted or file lines into a DbCmdTool, then prints its output and prompts. Each
 * submission runs on a new thread between run_start and run_end. A line is put into the tool; once
 * the tool reports the statement done, runOneSql asks the UI for variable values, drains output,
 * records history, resets the tool and shows a fresh prompt. Otherwise a continuation prompt with
 * the next line number appears. The volatile isCancel flag is shared between those worker threads
 * and cancel.
 */
package com.hh.frame.dbcmd;

import com.hh.frame.common.base.JdbcBean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于UI 的命令后台,处理客户端输入,并输出结果信息.
 *
 */
public abstract class AbsCmdUIServ {
    /**
     * The default prompt is replaced in the constructor by the tool's own input prefix.
     */
    private String topStr = "SQL>";
    /**
     * Padding shown before the line number of a continuation line.
     */
    private String nullTopStr = "   ";
    private JdbcBean jdbc;
    private DbCmdTool cmdTool;
    // 输入历史,上下键功能
    private List<String> historySql = new ArrayList<>();
    /**
     * Ranges from 0 to historySql.size(); a value equal to size means the cursor sits past the
     * newest entry, on blank input.
     */
    private int hisIndex = 0;// 实际是最后位,没有即是 0

    /**
     * Volatile because cancel writes it from the caller's thread while worker threads read it in
     * runLines and the output loop.
     */
    private volatile boolean isCancel = false;

    public AbsCmdUIServ(JdbcBean jdbc) throws Exception {
        this.jdbc = jdbc;
        cmdTool = new DbCmdTool(jdbc);
        topStr = cmdTool.getInputPrefix();
        nullTopStr = "";
        for (int i = 0; i < topStr.length() - 1; i++) {
            nullTopStr += " ";
        }
    }

    public DbCmdTool getCmdTool() {
        return cmdTool;
    }

    /**
     * 事件开始,一般做UI禁用处理
     */
    public abstract void run_start();

    /**
     * 事件完成,一般做UI解除禁用处理,继续处理判断
     */
    public abstract void run_end();

    /**
     * 发送字符到窗口
     *
     * @param str
     */
    public abstract void sendStr2TextPanel(String str);

    /**
     * 发送到窗口前缀
     *
     * @param str
     */
    public abstract void sendTop2TextPanel(String str);

    /**
     * 读出文件
     *
     * @param filePath
     * @return
     * @throws Exception
     */
    public abstract List<String> getFileLines(String filePath) throws Exception;

    /**
     * 替换窗口历史命令
     *
     * @param str
     */
    public abstract void replaceSql(String str);

    // 弹出窗口进行输入
    public abstract String getInputValue(String name);

    public abstract void clearUi();

    public void setPars(int row, String nullSigns) {
        // Any exception is ignored; if setPageNum throws, setNullV is not reached.
        try {
            cmdTool.setPageNum(row);
            cmdTool.setNullV(nullSigns);
        } catch (Exception e) {
        }
    }

    public JdbcBean getJdbc() {
        return jdbc;
    }

    public String getTopStr() {
        return topStr;
    }

    public void close() {
        cmdTool.close();
    }

    public void cancel() {
        // The flag is set first so the running line loop and output drain stop at their next
        // check; run_end is called here as well as by the worker thread when it finishes.
        isCancel = true;
        try {
            cmdTool.cancel();
            run_end();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void up() {
        // Steps back one entry; at index 0 nothing changes.
        if (hisIndex > 0) {
            replaceSql(historySql.get(--hisIndex));
        }
    }

    public void down() {
        // Shows the next newer entry if one exists; otherwise moves the index to size (past the
        // newest) and clears the input. With 3 entries, index 2 becomes 3 and the input goes
        // blank; index 3 stays 3.
        if (hisIndex < historySql.size() - 1 && historySql.size() > 0) {
            replaceSql(historySql.get(++hisIndex));
        } else {
            if (hisIndex < historySql.size()) {
                hisIndex++;
            }
            replaceSql("");
        }
    }

    /**
     * 允许从前端粘贴进来
     *
     * @param str
     */
    public void Paste(String str) {
        // A null paste is ignored.
        if (str == null) {
            return;
        }

        try {
            List<String> lines = str2Lines(str);
            // A single line, or empty text, is only inserted into the panel for the user to
            // finish; two or more lines are executed one by one.
            if (lines.size() <= 1) {
                sendStr2TextPanel(str);
                return;
            }
            impLines(lines);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void impLines(List<String> lines) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                run_start();
                // Cancel is cleared after run_start so a cancel from an earlier run does not stop
                // this one.
                isCancel = false;
                runLines(lines);
                run_end();
            }
        }).start();
    }

    public void runsql(String sql) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                run_start();
                // 恢复取消
                isCancel = false;
                cmdTool.put(sql);
                if (cmdTool.isDone()) {
                    // Commands naming an input or output file are expanded: that file's lines are
                    // read through getFileLines and run as if typed.
                    if (cmdTool.isFileInput() || cmdTool.isOutFile()) {
                        try {
                            String filepath = cmdTool.isFileInput() ? cmdTool.getInputPath() : cmdTool.getOutFilePath();
                            addHistorySql();
                            // 这里要先重置,否则看到的是 引导后面的行
                            cmdTool.reset();
                            runLines(getFileLines(filepath));
                        } catch (Exception e) {
                            // A failure reading or running the file is printed, followed by a
                            // fresh prompt.
                            sendStr2TextPanel("\n" + e);
                            sendTop2TextPanel("\n" + topStr);
                        }
                    } else {
                        runOneSql();
                    }
                } else {
                    // The statement is incomplete, so a continuation prompt numbered one past the
                    // buffered lines is shown.
                    sendTop2TextPanel("\n" + nullTopStr + (cmdTool.getLines().size() + 1));
                }
                run_end();
            }
        }).start();
    }

    private List<String> str2Lines(String str) throws IOException {
        // The text is encoded and decoded as UTF-8, and readLine splits on \n, \r or \r\n,
        // dropping the terminators.
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            lines.add(line);
        }
        br.close();
        return lines;
    }

    private void runLines(List<String> lines) {
        sendStr2TextPanel("\n");
        sendTop2TextPanel(topStr);
        // Each line is echoed before it is run, since it did not come from the keyboard; cancel is
        // checked before every line.
        for (String line : lines) {
            if (isCancel) {
                break;
            }
            sendStr2TextPanel(line);
            cmdTool.put(line);
            runOneSql();
        }
    }

    // 执行,拼装
    private void runOneSql() {
        if (cmdTool.isDone()) {
            for (String name : cmdTool.getInputNames()) {
                // Every variable the statement needs is filled in by prompting the UI once per
                // name.
                cmdTool.addInput(name, getInputValue(name));
            }
            if (cmdTool.isClearInput()) {
                clearUi();
            }
            // 处理结果输出
            while (cmdTool.hasOutPut() && !isCancel) {
                String output = cmdTool.getOutPut();
                if (StringUtils.isNotEmpty(output)) {
                    sendStr2TextPanel("\n" + output);
                }
            }
            // History is taken from cmdTool.toString(), so it is recorded before reset.
            addHistorySql();
            cmdTool.reset();
            sendTop2TextPanel("\n" + topStr);
        } else {
            sendTop2TextPanel("\n" + nullTopStr + (cmdTool.getLines().size() + 1));
        }
    }

    // 历史命令
    private void addHistorySql() {
        // Blank commands are not stored; after adding, hisIndex equals size so the next up shows
        // this entry.
        if (!cmdTool.toString().trim().isEmpty()) {
            historySql.add(cmdTool.toString());
            hisIndex = historySql.size();
        }
    }
}
