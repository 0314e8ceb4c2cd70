/*
 * Decides when a SQL Server command being collected is complete: once the latest collected line is
 * the word go, or when the text starts with begin or creates a trigger, function, go or procedure.
 */
package com.hh.frame.dbcmd.db;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.test.TestUtil;

public class SqlserverCmdTool extends AbsCmdTool {

	public SqlserverCmdTool() {
	}

	public SqlserverCmdTool(JdbcBean jdbc) throws Exception {
		super(jdbc);
	}

	@Override
	protected boolean forceEnd() {
		if (lines.size() > 0) {
			String line = lines.get(lines.size() - 1);
			// Compared after lower-casing and trimming, so "GO" and " go " match too; otherwise
			// the base class decides.
			if (line.toLowerCase().trim().equals("go")) {
				return true;
			}
		}
		return super.forceEnd();
	}

	@Override
	protected boolean isForceEndSql() {
		if (toType() == DbCmdType.BEGIN) {
			return true;
		}
		if (isCreateObj("trigger")) {
			return true;
		}
		if (isCreateObj("function")) {
			return true;
		}
		if (isCreateObj("go")) {
			return true;
		}
		if (isCreateObj("procedure")) {
			return true;
		}
		return false;
	}

	private boolean isCreateObj(String sqlType) {
		// Leading SQL comments are stripped first so a commented header does not hide the create
		// keyword; both the create or replace X form and the create X form match.
		String sql = SqlStrUtil.trimSqlCmtAtBegin(this.toString());
		if (TestUtil.startWithTokenIgnoreAll(sql, new String[] { "create", "or", "replace", sqlType })) {
			return true;
		}
		if (TestUtil.startWithTokenIgnoreAll(sql, new String[] { "create", sqlType })) {
			return true;
		}
		return false;
	}

}
