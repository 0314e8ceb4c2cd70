/*
 * Chooses a database-specific AbsCmdTool from the database type and forwards each call to it, so
 * callers work with one type whatever the database is. Oracle and dm share OraCmdTool, pgsql and
 * hhdb share PgCmdTool, mysql and sqlserver get their own tools, and any other type gets
 * OtherCmdTool. Callers put lines, poll isDone, supply named inputs, drain getOutPut while
 * hasOutPut is true, and then reset before the next statement.
 */
package com.hh.frame.dbcmd;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.dbcmd.db.AbsCmdTool;
import com.hh.frame.dbcmd.db.MysqlCmdTool;
import com.hh.frame.dbcmd.db.OraCmdTool;
import com.hh.frame.dbcmd.db.OtherCmdTool;
import com.hh.frame.dbcmd.db.PgCmdTool;
import com.hh.frame.dbcmd.db.SqlserverCmdTool;

import java.util.List;
import java.util.Set;

public class DbCmdTool {

    /**
     * The delegate that receives every call; it is chosen once in a constructor and never
     * replaced.
     */
    private AbsCmdTool cmdTool;
    private DBTypeEnum dbType;

    /**
     * The database type is read from the connection settings through DriverUtil, and the delegate
     * is built with the same JdbcBean.
     */
    public DbCmdTool(JdbcBean jdbc) throws Exception {
        dbType = DriverUtil.getDbType(jdbc);
        if (dbType == DBTypeEnum.oracle||dbType == DBTypeEnum.dm) {
            cmdTool = new OraCmdTool(jdbc);
        } else if (dbType == DBTypeEnum.mysql) {
            cmdTool = new MysqlCmdTool(jdbc);
        } else if (dbType == DBTypeEnum.pgsql||dbType == DBTypeEnum.hhdb ) {
            cmdTool = new PgCmdTool(jdbc);
        } else if (dbType == DBTypeEnum.sqlserver ) {
            cmdTool = new SqlserverCmdTool(jdbc);
        } else {
            cmdTool = new OtherCmdTool(jdbc);
        }
    }

    // 直接使用,不带连接
    public DbCmdTool(DBTypeEnum dbType) {
        if (dbType == DBTypeEnum.oracle||dbType == DBTypeEnum.dm) {
            cmdTool = new OraCmdTool();
        } else if (dbType == DBTypeEnum.mysql) {
            cmdTool = new MysqlCmdTool();
        } else if (dbType == DBTypeEnum.pgsql||dbType == DBTypeEnum.hhdb ) {
            cmdTool = new PgCmdTool();
        } else if (dbType == DBTypeEnum.sqlserver ) {
            cmdTool = new SqlserverCmdTool();
        } else {
            cmdTool = new OtherCmdTool();
        }
    }

    public Set<String> getInputNames() {
        return cmdTool.getInputNames();
    }

    public void addInput(String name, String value) {
        cmdTool.addInput(name, value);
    }

    public boolean isClearInput() {
        return cmdTool.isClearInput();
    }

    public boolean isFileInput() {
        return cmdTool.isFileInput();
    }

    public boolean isOutFile() {
        return cmdTool.isOutFile();
    }

    public String getInputPath() {
        return cmdTool.getInputPath();
    }

    public String getOutFilePath() {
        return cmdTool.getOutFilePath();
    }

    public String getInputPrefix() {
        return cmdTool.getInputPrefix();
    }

    public void setInputPrefix(String inputPrefix) {
        cmdTool.setInputPrefix(inputPrefix);
    }

    /**
     * True once the buffered lines form a complete statement according to the delegate's rules.
     */
    public boolean isDone() {
        return cmdTool.isDone();
    }

    public void put(String line) {
        cmdTool.put(line);
    }

    public List<String> getLines() {
        return cmdTool.getLines();
    }

    public void reset() {
        cmdTool.reset();
    }

    public void close() {
        cmdTool.close();
    }

    /**
     * Exceptions from the delegate's cancel propagate to the caller.
     */
    public void cancel() throws Exception {
        cmdTool.cancel();
    }

    public void setPageNum(int pageNum) {
        cmdTool.setPageNum(pageNum);
    }

    public void setNullV(String value) {
        cmdTool.setNullV(value);
    }

    public String getNullV() {
        return cmdTool.getNullV();
    }

    public String getOutPut() {
        return cmdTool.getOutPut();
    }

    public Exception getException() {
        return cmdTool.getException();
    }

    /**
     * Returns a boxed Boolean as given by the delegate.
     */
    public Boolean hasOutPut() {
        return cmdTool.hasOutPut();
    }

    public DbCmdType toType() {
        List<String> lines = getLines();
        // With no buffered lines the result is null and the delegate is not asked.
        if (lines.size() == 0) {
            return null;
        }
        return cmdTool.toType();
    }

    /**
     * 当前命令文本,用于历史命令重新输入
     */
    @Override
    public String toString() {
        // Delegated text of the current command; AbsCmdUIServ stores it as a history entry.
        return cmdTool.toString();
    }

}
