/*
 * Runs commands on a DM database through its JDBC driver, reusing the base run state so nextPage
 * can page the outcome. runSql dispatches by command type: plain SQL goes through a prepared
 * statement; begin blocks, exec calls and call statements go through a callable statement after
 * dbms_output is enabled; set and describe commands are handled by doSet and doDesc.
 * Colon-prefixed variables in the SQL are bound from the stored parameters, and values returned by
 * a call are written back into them. Errors are kept in expt rather than thrown.
 */
package com.hh.frame.dbcmd.run;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.dbcmd.DbInfoUtil;
import com.hh.frame.dbobj2.findobj.FindObjModel;
import com.hh.frame.dbobj2.findobj.FindObjType;
import com.hh.frame.dbobj2.findobj.FindObjUtil;

import dm.jdbc.driver.DmdbCallableStatement;
import dm.jdbc.driver.DmdbPreparedStatement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DmRunTool extends OraRunTool {

	public DmRunTool(Connection conn) {
		super(conn);
	}

	@Override
	public void runSql(String input, DbCmdType type) {
		try {
			// Status stays RUNNING until nextPage reaches done.
			status = JobStatus.RUNNING;
			if (type == DbCmdType.SQL) {
				sql = SqlStrUtil.trim(DBTypeEnum.oracle, input);
				stmt = conn.prepareStatement(sql);
				this.setParamThenExec(stmt);
			} else if (type == DbCmdType.BEGIN || type == DbCmdType.ORA_EXEC || type == DbCmdType.CALL) {
				SqlExeUtil.execute(conn, "dbms_output.enable");
				if (type == DbCmdType.ORA_EXEC) {
					// exec and execute inputs are rewritten into an anonymous block before being
					// prepared.
					this.setExecSql(input);
				} else {
					sql = SqlStrUtil.trim(DBTypeEnum.oracle, input);
				}
				stmt = conn.prepareCall(sql);
				this.setParamThenExec(stmt);
			} else if (type == DbCmdType.ORA_SET) {
				this.doSet(input);
			} else if (type == DbCmdType.DESC) {
				this.doDesc(input);
			} else {
				// Any other type is recorded in expt as an unsupported statement.
				throw new Exception("不支持的语句");
			}
			// The callable path leaves hasRs unset, so nextPage shows the output built by
			// setParamThenExec; the prepared and describe paths set it.
			if (hasRs != null) {
				if (hasRs) {
					rs = stmt.getResultSet();
					this.setHeaderList();
				} else {
					// For updates, count takes the driver's update count, which nextPage reports
					// in its summary.
					count = stmt.getUpdateCount();
				}
			}
		} catch (Exception e) {
			expt = e;
		}
	}

	private void setParamThenExec(Statement ps) throws SQLException {
		// Variables are the colon-prefixed names in sql; each is looked up among stored parameters
		// regardless of case.
		List<String> sqlVars = SqlStrUtil.getVars(sql, ':');
		DmdbCallableStatement call = null;
		DmdbPreparedStatement dmPs = null;
		if (ps instanceof DmdbCallableStatement) {
			call = (DmdbCallableStatement) ps;
		} else {
			dmPs = (DmdbPreparedStatement) ps;
		}
		int index = 1;
		for (String var : sqlVars) {
			SqlParamBean param = this.getParam(var);
			if (call != null) {
				if (param != null) {
					call.setString(var, param.getValue());
				}
				// Every variable of a call is registered by name as a VARCHAR out parameter,
				// whether or not it had a value, so results can be read back.
				call.registerOutParameter(var, Types.VARCHAR);
			}
			if (dmPs != null) {
				if (param != null) {
					// On a prepared statement each variable keeps its own position; one without a
					// value is left unbound.
					dmPs.setString(index, param.getValue());
				}
				index++;
			}
		}
		if (dmPs != null) {
			hasRs = dmPs.execute();
		}
		if (call != null) {
			call.execute();
			// Out values are read by position, with i-1 mapping back to the variable list;
			// non-null ones go through addParam, replacing the stored parameter of that name.
			for (int i = 1; i <= sqlVars.size(); i++) {
				String outValue = call.getString(i);
				if (outValue != null) {
					SqlParamBean param = new SqlParamBean();
					param.setName(sqlVars.get(i - 1));
					param.setValue(outValue);
					this.addParam(param);
				}
			}
		}
		// Generic success message with count -1; nextPage shows it only when hasRs is unset, which
		// is the callable path.
		output = DbInfoUtil.getExecSucInfo(sql, -1, lang) + "\n";
	}

	// 将 exec/execute 调用改写为 begin ... end; 匿名块
	private void setExecSql(String input) {
		if (StringUtils.startsWithIgnoreCase(input, "exec")) {
			sql = StringUtils.replaceIgnoreCase(input, "exec", "begin", 1);
		}
		// Both checks run: for "execute p(1)" the first gives "beginute p(1)", then this one works
		// on the original input and overwrites sql with "begin p(1)".
		if (StringUtils.startsWithIgnoreCase(input, "execute")) {
			sql = StringUtils.replaceIgnoreCase(input, "execute", "begin", 1);
		}
		// A missing semicolon is added before end, so "exec p(1)" ends up as "begin p(1);end;".
		if (!sql.trim().endsWith(";")) {
			sql += ";";
		}
		sql += "end;";
	}

	private void doDesc(String input) throws Exception {
		// The trailing semicolon is dropped, and describe is tested before desc because desc is a
		// prefix of describe.
		input = SqlStrUtil.removeEnd(input, ';');
		String objName;
		if (StringUtils.startsWithIgnoreCase(input, "describe")) {
			objName = StringUtils.removeStartIgnoreCase(input, "describe");
		} else {
			objName = StringUtils.removeStartIgnoreCase(input, "desc");
		}
		// The type of the resolved object picks the catalog query run below.
		FindObjModel findObj = FindObjUtil.find(objName.trim(), conn);
		if (findObj == null) {
			// An unknown object gives only a message, and hasRs stays unset.
			output = "对象不存在";
		} else {
			// Schema and name are placed into each query text as quoted literals.
			if (findObj.getType() == FindObjType.TABLE || findObj.getType() == FindObjType.VIEW) {
				// 列表
				sql = "SELECT col.column_name,col.data_type, col.nullable, col.data_default,com.Comments \nFROM sys.all_tab_columns col, sys.all_col_comments com \nWHERE col.owner = '" + findObj.getSchema() + "'\n\tand col.table_name = '" + findObj.getName()
						+ "'\n\tand com.Owner (+) = '" + findObj.getSchema() + "'\n\tand com.Table_Name (+) = '" + findObj.getName() + "'\n\tand com.Column_Name (+) = col.Column_Name \nORDER BY col.column_id";
			} else if (findObj.getType() == FindObjType.M_VIEW) {
				sql = String.format("select a.* from user_mviews a\n" +
						"left join all_objects b on a.schid = b.object_id and b.object_type = 'SCH'\n" +
						"where b.object_name = '%s' and mview_name = '%s'", findObj.getSchema(), findObj.getName());
			} else if (findObj.getType() == FindObjType.FUNCTION || findObj.getType() == FindObjType.PROCEDURE) {
				// Lists arguments of standalone functions and procedures only, top-level
				// (DATA_LEVEL 0) and outside packages, in position order; a null argument name
				// shows as (RESULT).
				sql = "SELECT nvl(ARGUMENT_NAME,'(RESULT)')" + " \"Parameter\"," + "DATA_TYPE \"Type\", IN_OUT \"Mode\", DEFAULT_VALUE \"Default\" "
						+ "FROM SYS.ALL_ARGUMENTS \n" + "WHERE OWNER = '" + findObj.getSchema() + "'" + " AND OBJECT_NAME = '" + findObj.getName() + "'" + " AND DATA_LEVEL = 0 "
						+ "AND PACKAGE_NAME IS NULL ORDER BY POSITION";
			} else if (findObj.getType() == FindObjType.SEQUENCE) {
				sql = String.format("SELECT * FROM ALL_SEQUENCES WHERE SEQUENCE_OWNER = '%s' AND SEQUENCE_NAME = '%s'", findObj.getSchema(), findObj.getName());
			} else if (findObj.getType() == FindObjType.TYPE) {
				// Objects of type CLASS or TYPE, joined with their all_source text.
				sql = String.format("select a.*, b.text from all_objects a\n" +
						"left join all_source b on a.owner = b.owner and a.object_name = b.name\n" +
						"where a.object_type in ('CLASS', 'TYPE')\n" +
						"and a.owner = '%s' and a.object_name = '%s'", findObj.getSchema(), findObj.getName());
			} else if (findObj.getType() == FindObjType.TRIGGER) {
				sql = String.format("select a.*, b.text from all_objects a\n" +
						"left join all_source b on a.owner = b.owner and a.object_name = b.name\n" +
						"where a.object_type in ('TRIGGER')\n" +
						"and a.owner = '%s' and a.object_name = '%s'", findObj.getSchema(), findObj.getName());
			} else if (findObj.getType() == FindObjType.PACKAGE) {
				// Package members are split into functions, which have a position-0 argument with
				// a data type, and procedures, which lack one.
				sql = "SELECT P.PROCEDURE_NAME Element ,'FUNCTION' Type \n"
						+ " FROM \n"
						+ " ALL_PROCEDURES P LEFT OUTER JOIN ALL_ARGUMENTS A ON A.OWNER = P.OWNER\n"
						+ " AND A.PACKAGE_NAME = P.OBJECT_NAME\n"
						+ " AND A.OBJECT_NAME = P.PROCEDURE_NAME\n"
						+ " AND A.DATA_LEVEL = 0 AND A.POSITION = 0\n"
						+ " WHERE P.OWNER = '" + findObj.getSchema() + "' AND P.OBJECT_NAME = '" + findObj.getName() + "'\n"
						+ " AND A.DATA_TYPE IS not NULL\n"
						+ " AND PROCEDURE_NAME IS NOT NULL\n"
						+ " GROUP BY P.PROCEDURE_NAME\n"
						+ "UNION\n"
						+ " SELECT P.PROCEDURE_NAME Element ,'PROCEDURE' Type\n"
						+ " FROM \n"
						+ " ALL_PROCEDURES P LEFT OUTER JOIN ALL_ARGUMENTS A ON A.OWNER = P.OWNER\n"
						+ " AND A.PACKAGE_NAME = P.OBJECT_NAME\n"
						+ " AND A.OBJECT_NAME = P.PROCEDURE_NAME\n"
						+ " AND A.DATA_LEVEL = 0 AND A.POSITION = 0\n"
						+ " WHERE P.OWNER = '" + findObj.getSchema() + "' AND P.OBJECT_NAME = '" + findObj.getName() + "'\n"
						+ " AND A.DATA_TYPE IS  NULL\n"
						+ " AND PROCEDURE_NAME IS NOT NULL\n"
						+ " GROUP BY P.PROCEDURE_NAME";
			} else {
				// Other object types end with a message and run no query.
				output = "对象无法描述";
				return;
			}
			// Describe queries run on a plain statement, so nextPage pages their rows like any
			// select.
			stmt = conn.createStatement();
			hasRs = stmt.execute(sql);
		}
	}

}
