/*
 * Runs one user command on an Oracle connection, reporting through the inherited result, count,
 * output and expt fields. Plain SQL is prepared, while BEGIN blocks, CALL and EXEC commands are
 * prepared as callable statements. Both go through setParamThenExec, which binds ':' variables by
 * name from stored parameters and, for callable statements, stores non-null out values back as
 * parameters. SET adjusts server output or auto-commit, DESC queries the data dictionary for the
 * found object, and any other type becomes an exception kept in expt.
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
import com.hh.frame.dbobj2.util.OraConnCfgUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行sql语句的类，可得到sql语句执行后的消息、状态、内容、异常
 */
public class OraRunTool extends AbsRunTool {

    public OraRunTool(Connection conn) {
        super(conn);
    }

    @Override
    public void runSql(String input, DbCmdType type) {
        try {
            status = JobStatus.RUNNING;
            if (type == DbCmdType.SQL) {
                sql = SqlStrUtil.trim(DBTypeEnum.oracle, input);
                stmt = conn.prepareStatement(sql);
                setParamThenExec(stmt);
            } else if (type == DbCmdType.BEGIN || type == DbCmdType.ORA_EXEC || type == DbCmdType.CALL) {
                if (type == DbCmdType.ORA_EXEC) {
                    setExecSql(input);
                } else {
                    sql = SqlStrUtil.trim(DBTypeEnum.oracle, input);
                }
                stmt = conn.prepareCall(sql);
                setParamThenExec(stmt);
            } else if (type == DbCmdType.ORA_SET) {
                doSet(input);
            } else if (type == DbCmdType.DESC) {
                doDesc(input);
            } else {
                // Unknown command types are thrown here only to be caught below, so they surface
                // in expt like any other failure.
                throw new Exception("不支持的语句");
            }
            // hasRs is assigned by the prepared-statement path of setParamThenExec and by a DESC
            // that reaches its query.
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

    /**
     * Binding is by name: each variable found after ':' in sql gets its stored value when one
     * exists. On a callable statement every variable is also registered as a VARCHAR out
     * parameter, then read back by position after execution, so position i maps to the i-th entry
     * of sqlVars. Example: for begin p(:a, :b); end; with only a stored, both are registered, and
     * if only b comes back non-null, b is added as a parameter with that value.
     */
    private void setParamThenExec(Statement ps) throws SQLException {
        List<String> sqlVars = SqlStrUtil.getVars(this.sql, ':');
        OracleCallableStatement call = null;
        OraclePreparedStatement oraPs = null;
        if (ps instanceof OracleCallableStatement) {
            call = (OracleCallableStatement) ps;
        } else {
            oraPs = (OraclePreparedStatement) ps;
        }
        for (String var : sqlVars) {
            SqlParamBean param = getParam(var);
            if (call != null) {
                if (param != null)
                    call.setStringAtName(var, param.getValue());
                //每个变量都注册为输出参数
                call.registerOutParameterAtName(var, OracleTypes.VARCHAR);
            }
            if (oraPs != null) {
                if (param != null)
                    oraPs.setStringAtName(var, param.getValue());
            }
        }
        // Only the prepared path records whether a result set came back.
        if (oraPs != null) hasRs = oraPs.execute();
        if (call != null) {
            call.execute();
            for (int i = 1; i <= sqlVars.size(); i++) {
                String outValue = call.getString(i);
                //如果从存储过程输出的为空，则说明该参数不是输出型参数，不再添加
                if (outValue != null) {
                    SqlParamBean param = new SqlParamBean();
                    param.setName(sqlVars.get(i - 1));
                    param.setValue(outValue);
                    addParam(param);
                }
            }
        }
        output = DbInfoUtil.getExecSucInfo(sql, -1, lang) + "\n";
        // Appends whatever server output OraConnCfgUtil collects for the connection, which SET
        // SERVEROUTPUT ON enables.
        output += OraConnCfgUtil.getOutput(conn);
    }

    /**
     * Turns an EXEC command into an anonymous block. Both checks test the original input, so
     * "execute p(1)" first becomes "beginute p(1)" and the second match overwrites that with
     * "begin p(1)". A semicolon is then added if missing and "end;" appended, giving "begin
     * p(1);end;".
     */
    private void setExecSql(String input) {
        if (StringUtils.startsWithIgnoreCase(input, "exec"))
            sql = StringUtils.replaceIgnoreCase(input, "exec", "begin", 1);
        if (StringUtils.startsWithIgnoreCase(input, "execute"))
            sql = StringUtils.replaceIgnoreCase(input, "execute", "begin", 1);
        if (!sql.trim().endsWith(";"))
            sql += ";";
        sql += "end;";
    }

    /**
     * Expects "SET name value" and skips the first token. serveroutput toggles server output, and
     * autocommit or auto toggles the connection's auto-commit; other names or values other than on
     * and off change nothing but still report success. Example: "set serveroutput on;" gives value
     * "on;", which becomes "on" without the semicolon and enables output. A missing token makes
     * nextToken throw NoSuchElementException, which runSql keeps in expt.
     */
    protected void doSet(String input) throws SQLException {
        StringTokenizer st = new StringTokenizer(input);
        st.nextToken();
        String varName = st.nextToken();
        if (varName.equalsIgnoreCase("serveroutput")) {
            String varValue = SqlStrUtil.removeSemi(st.nextToken());
            if (varValue.equalsIgnoreCase("on"))
                OraConnCfgUtil.enableOutput(conn);
            if (varValue.equalsIgnoreCase("off"))
                OraConnCfgUtil.disableOutput(conn);
        }
        if (varName.equalsIgnoreCase("autocommit") || varName.equalsIgnoreCase("auto")) {
            String varValue = SqlStrUtil.removeSemi(st.nextToken());
            if (varValue.equalsIgnoreCase("on"))
                conn.setAutoCommit(true);
            if (varValue.equalsIgnoreCase("off"))
                conn.setAutoCommit(false);
        }
        output = DbInfoUtil.getExecSucInfo(input, -1, lang);
    }

    private void doDesc(String input) throws Exception {
        String objName;
        input = SqlStrUtil.removeEnd(input, ';');
        if (StringUtils.startsWithIgnoreCase(input, "describe")) {
            objName = StringUtils.removeStartIgnoreCase(input, "describe");
        } else {
            objName = StringUtils.removeStartIgnoreCase(input, "desc");
        }
        FindObjModel findObj = FindObjUtil.find(objName.trim(), conn);
        if (findObj == null) {
            output = "对象不存在";
            return;
        } else if (findObj.getType() == FindObjType.TABLE || findObj.getType() == FindObjType.VIEW
                || findObj.getType() == FindObjType.SYNONYM) {
            // Tables, views and synonyms share one column query; the (+) marks make the comment
            // table an outer join, so columns without comments still appear.
            sql = "SELECT col.column_name,col.data_type, col.nullable, col.data_default,com.Comments \n" +
                    "FROM sys.all_tab_columns col, sys.all_col_comments com \n" +
                    "WHERE col.owner = '" + findObj.getSchema() + "'\n" +
                    "\tand col.table_name = '" + findObj.getName() + "'\n" +
                    "\tand com.Owner (+) = '" + findObj.getSchema() + "'\n" +
                    "\tand com.Table_Name (+) = '" + findObj.getName() + "'\n" +
                    "\tand com.Column_Name (+) = col.Column_Name \n" +
                    "ORDER BY\n" +
                    "\tcol.column_id";
        } else if (findObj.getType() == FindObjType.FUNCTION || findObj.getType() == FindObjType.PROCEDURE) {
            // DATA_LEVEL = 0 keeps top-level arguments and PACKAGE_NAME IS NULL keeps standalone
            // routines; a function's return value has no argument name and is shown as (RESULT).
            sql = "SELECT nvl(ARGUMENT_NAME,'(RESULT)') \"Parameter\",DATA_TYPE \"Type\", IN_OUT \"Mode\", DEFAULT_VALUE \"Default\" " +
                    "FROM SYS.ALL_ARGUMENTS \n" +
                    "WHERE OWNER = '" + findObj.getSchema() + "' AND OBJECT_NAME = '" + findObj.getName() + "' " +
                    "AND DATA_LEVEL = 0 AND PACKAGE_NAME IS NULL ORDER BY POSITION";
        } else if (findObj.getType() == FindObjType.PACKAGE) {
            // Package members that have a return value (the argument at position 0) are listed as
            // FUNCTION, and members without one as PROCEDURE.
            sql = "SELECT P.PROCEDURE_NAME Element ,'FUNCTION' Type \n FROM ALL_PROCEDURES P LEFT OUTER JOIN ALL_ARGUMENTS A ON A.OWNER = P.OWNER\n" +
                    " AND A.PACKAGE_NAME = P.OBJECT_NAME\n" +
                    " AND A.OBJECT_NAME = P.PROCEDURE_NAME\n" +
                    " AND A.DATA_LEVEL = 0 AND A.POSITION = 0\n" +
                    " WHERE P.OWNER = '" + findObj.getSchema() + "' AND P.OBJECT_NAME = '" + findObj.getName() + "'\n" +
                    " AND A.DATA_TYPE IS not NULL\n" +
                    " AND PROCEDURE_NAME IS NOT NULL\n" +
                    " GROUP BY P.PROCEDURE_NAME\n" +
                    "UNION\n" +
                    " SELECT P.PROCEDURE_NAME Element ,'PROCEDURE' Type\n" +
                    " FROM ALL_PROCEDURES P LEFT OUTER JOIN ALL_ARGUMENTS A ON A.OWNER = P.OWNER\n" +
                    " AND A.PACKAGE_NAME = P.OBJECT_NAME\n" +
                    " AND A.OBJECT_NAME = P.PROCEDURE_NAME\n" +
                    " AND A.DATA_LEVEL = 0 AND A.POSITION = 0\n" +
                    " WHERE P.OWNER = '" + findObj.getSchema() + "' AND P.OBJECT_NAME = '" + findObj.getName() + "'\n" +
                    " AND A.DATA_TYPE IS  NULL\n" +
                    " AND PROCEDURE_NAME IS NOT NULL\n" +
                    " GROUP BY P.PROCEDURE_NAME";
        } else {
            // Other found types end with this message and no query, leaving hasRs unassigned.
            output = "对象无法描述";
            return;
        }
        // DESC runs a plain Statement with no bind variables, unlike the prepared paths in runSql.
        stmt = conn.createStatement();
        hasRs = stmt.execute(sql);
    }
}
