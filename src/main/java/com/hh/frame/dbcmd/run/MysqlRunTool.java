/*
 * Runs one user command on a MySQL connection and leaves the result set, update count, message or
 * caught exception in the inherited fields. runSql builds one forward-only, read-only Statement
 * before branching, and the SQL, CALL and DESC paths all execute on it, so doDesc depends on that
 * statement already existing. Commented statements keep their text apart from outer whitespace,
 * while other input goes through the MySQL-specific trim.
 */
package com.hh.frame.dbcmd.run;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.dbcmd.DbInfoUtil;
import com.hh.frame.dbobj2.findobj.FindObjModel;
import com.hh.frame.dbobj2.findobj.FindObjType;
import com.hh.frame.dbobj2.findobj.FindObjUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;

public class MysqlRunTool extends AbsRunTool {

    public MysqlRunTool(Connection conn) {
        super(conn);
    }

    @Override
    public void runSql(String input, DbCmdType type) {
        status = JobStatus.RUNNING;
        try {
            if (type == DbCmdType.MYSQL_CMT_STMT) {
                sql = input.trim();
            } else {
                sql = SqlStrUtil.trim(DBTypeEnum.mysql, input);
            }
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (type == DbCmdType.SQL || type == DbCmdType.MYSQL_CMT_STMT) {
                // On a forward-only, read-only statement, a fetch size of Integer.MIN_VALUE makes
                // MySQL Connector/J stream rows one at a time instead of loading the whole result
                // into memory.
                stmt.setFetchSize(Integer.MIN_VALUE);
                hasRs = stmt.execute(sql);
                output = DbInfoUtil.getExecSucInfo(sql, -1, lang) + "\n";
            } else if (type == DbCmdType.CALL) {
                // The CALL's result set is not kept; hasRs is forced to false so only the update
                // count is read afterwards.
                stmt.executeQuery(sql);
                hasRs = false;
            } else if (type == DbCmdType.DESC) {
                doDesc(input);
            }
            if (hasRs != null) {
                if (hasRs) {
                    rs = stmt.getResultSet();
                    setHeaderList();
                } else {
                    count = stmt.getUpdateCount();
                }
            }
        } catch (Exception e) {
            expt = e;
        }
    }

    private void doDesc(String input) throws Exception {
        String objName;
        input = SqlStrUtil.removeEnd(input, ';');
        if (StringUtils.startsWithIgnoreCase(input, "describe")) {
            objName = StringUtils.removeStartIgnoreCase(input, "describe");
        } else {
            objName = StringUtils.removeStartIgnoreCase(input, "desc");
        }
        // Example: "DESCRIBE db.t;" is checked for "describe" before "desc", so the whole keyword
        // is removed and "db.t" is looked up.
        FindObjModel findObj = FindObjUtil.find(objName.trim(), conn);
        if (findObj == null) {
            output = "对象不存在";
            return;
        }
        if (findObj.getType() == FindObjType.TABLE) {
            // Tables use MySQL's own DESC on schema.name, passed through the same trim as user
            // SQL.
            sql = SqlStrUtil.trim(DBTypeEnum.mysql, String.format("desc %s.%s;", findObj.getSchema(), findObj.getName()));
        } else if (findObj.getType() == FindObjType.VIEW) {
            sql = String.format("SELECT\n" +
                    "\tcolumn_name, column_type, is_nullable, \n" +
                    "\tcolumn_default, column_comment  \n" +
                    "FROM information_schema.columns \n" +
                    "WHERE table_schema = '%s' \n" +
                    "\tand table_name = '%s' \n" +
                    "ORDER BY ordinal_position;", findObj.getSchema(), findObj.getName());
        } else if (findObj.getType() == FindObjType.FUNCTION || findObj.getType() == FindObjType.PROCEDURE) {
            // routine_type is filled with the enum name FUNCTION or PROCEDURE. Rows without a
            // parameter name, such as a function's return value, are left out.
            sql = String.format("SELECT parameter_name parameter,parameter_mode in_out, dtd_identifier type\n" +
                    "FROM\n" +
                    "\tinformation_schema.parameters \n" +
                    "WHERE\n" +
                    "\tspecific_schema = '%s' \n" +
                    "\tand specific_name = '%s' \n" +
                    "\tand routine_type = '%s' \n" +
                    "\tand parameter_name is not null\n" +
                    "order by ordinal_position", findObj.getSchema(), findObj.getName(), findObj.getType().name());
        } else {
            output = "对象无法描述";
            return;
        }
        // Executes on the statement created in runSql; the early returns above leave hasRs
        // unassigned, so runSql reads no result.
        hasRs = stmt.execute(sql);
    }
}
