/*
 * Handles Oracle input. It adds q'...' quoting, the one-line client commands EXEC, VAR, PRINT,
 * SHOW, SET and DEFINE, and blocks and CREATE PACKAGE, TRIGGER, FUNCTION or PROCEDURE statements
 * that end only on a "/" line. It also supports &name substitution variables: the caller reads the
 * names from getInputNames, supplies values with addInput, and every later toString call
 * substitutes them, including the text sent to run. VAR and PRINT are answered from the run tool's
 * bind parameter list without running SQL.
 */
package com.hh.frame.dbcmd.db;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.dbcmd.run.SqlParamBean;
import com.hh.frame.test.TestUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class OraCmdTool extends AbsCmdTool {
	/**
	 * Matched case-insensitively, so "q'" also counts.
	 */
	private final String ORA_Q = "Q'";
	/**
	 * Opening delimiter that follows q'; setQType derives the closing character from it.
	 */
	private Character qChar;
	/**
	 * Neither map nor name set is cleared by reset, so the values carry over to later commands.
	 */
	private Map<String, String> inputMap = new HashMap<String, String>();
	private Set<String> inputNames = new HashSet<String>();

	public OraCmdTool(JdbcBean jdbc) throws Exception {
		super(jdbc);
	}

	/**
	 * Also recognizes Oracle q'...' quoting and statements that need an explicit end.
	 */
	@Override
	protected void setQType(String line) {
		i = 0;
		for (; i < line.length(); i++) {
			if (qType == null) {
				// beginCmmnType is only a first guess. If a q' starts here, i moves onto the
				// delimiter so the loop resumes after it: in "q'[it's]'" the inner "'" stays
				// quoted until "]'". Otherwise, if the whole text needs an explicit end,
				// ORA_CMPX_OBJ replaces the guess. endCmmnType never clears that value, so it
				// stays until reset.
				qType = this.beginCmmnType(i, line);

				if (this.matchAnyRegion(line, i, ORA_Q) != null) {
					qType = PkgQuoteType.ORA_QUOTE;
					qChar = line.charAt(i + ORA_Q.length());
					i += ORA_Q.length();
				} else if (this.isForceEndStmt()) {
					qType = PkgQuoteType.ORA_CMPX_OBJ;
				}
			} else if (qType == PkgQuoteType.ORA_QUOTE) {
				Character closeChar = qChar;
				if (qChar == '(') {
					closeChar = ')';
				}
				if (qChar == '[') {
					closeChar = ']';
				}
				if (qChar == '{') {
					closeChar = '}';
				}
				if (qChar == '<') {
					closeChar = '>';
				}
				// Bracket openers close with their mirror character: ( with ), [ with ], { with }, < with >.
				if (line.regionMatches(true, i, closeChar + "'", 0, 2)) {
					i++;
					qType = null;
				} else {
					this.endCmmnType(i, line);
				}
			} else {
				this.endCmmnType(i, line);
			}
		}
	}

	/**
	 * Here a ";" inside the body does not finish the statement, so "CREATE OR REPLACE PROCEDURE p
	 * AS BEGIN NULL; END;" waits for a "/" line.
	 */
	protected boolean isForceEndSql() {
		if (this.toType() == DbCmdType.BEGIN) {
			return true;
		}
		if (this.isCreateObj("package")) {
			return true;
		}
		if (this.isCreateObj("trigger")) {
			return true;
		}
		if (this.isCreateObj("function")) {
			return true;
		}
		if (this.isCreateObj("procedure")) {
			return true;
		}
		return false;
	}

	/**
	 * Matches both with and without "OR REPLACE" before the object kind.
	 */
	private boolean isCreateObj(String sqlType) {
		String sql = SqlStrUtil.trimSqlCmtAtBegin(this.toString());
		if (TestUtil.startWithTokenIgnoreAll(sql, new String[] { "create", "or", "replace", sqlType })) {
			return true;
		}
		if (TestUtil.startWithTokenIgnoreAll(sql, new String[] { "create", sqlType })) {
			return true;
		}
		return false;
	}

	/**
	 * The trailing semicolon is removed first, so "PRINT x;" still matches. These client commands
	 * are checked before the base types.
	 */
	public DbCmdType toType() {
		String line = SqlStrUtil.trimMultiLineCmtAtBegin(this.toString());
		line = SqlStrUtil.removeSemi(line);
		if (TestUtil.startWithAnyTokenIgnoreCase(line, new String[] { "EXEC", "EXECUTE" })) {
			return DbCmdType.ORA_EXEC;
		}
		if (TestUtil.startWithAnyTokenIgnoreCase(line, new String[] { "VAR", "VARIABLE" })) {
			return DbCmdType.ORA_VAR;
		}
		if (TestUtil.startWithTokenIgnoreAll(line, new String[] { "PRINT" })) {
			return DbCmdType.ORA_PRINT;
		}
		if (TestUtil.startWithTokenIgnoreAll(line, new String[] { "SHOW" })) {
			return DbCmdType.ORA_SHOW;
		}
		if (TestUtil.startWithTokenIgnoreAll(line, new String[] { "SET" })) {
			return DbCmdType.ORA_SET;
		}
		if (TestUtil.startWithAnyTokenIgnoreCase(line, new String[] { "DEF", "DEFINE" })) {
			return DbCmdType.ORA_DEFINE;
		}
		return super.toType();
	}

	/**
	 * Names are upper-cased; toString then replaces them ignoring case, longest first so that &ID
	 * does not replace the start of &IDX, using only names from the latest call.
	 */
	public Set<String> getInputNames() {
		inputNames = new TreeSet<String>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));
		List<String> names = SqlStrUtil.getVars(this.toString(), '&');
		for (String name : names) {
			inputNames.add(name.toUpperCase());
		}
		return inputNames;
	}

	/**
	 * Stored under the name exactly as given, while toString looks values up by the upper-cased
	 * names from getInputNames, so a value added as "id" is not found for &ID.
	 */
	public void addInput(String name, String value) {
		inputMap.put(name, value);
	}

	/**
	 * VAR and PRINT set outputDone themselves, so the call after this one returns false.
	 */
	public Boolean hasOutPut() {
		DbCmdType dbCmdType = this.toType();
		if (outputDone) {
			return false;
		}
		String cmd = this.toString();
		if (dbCmdType == DbCmdType.ORA_VAR) {
			this.doVarCmd(cmd);
			return true;
		}
		if (dbCmdType == DbCmdType.ORA_PRINT) {
			this.doPrintCmd(cmd);
			return true;
		}
		return super.hasOutPut();
	}

	/**
	 * Substitutes the &amp;name input variables with their entered values.
	 */
	public String toString() {
		String s = super.toString();
		// A name with no entered value gets a null replacement, and StringUtils then leaves that
		// occurrence unchanged.
		for (String name : inputNames) {
			s = StringUtils.replaceIgnoreCase(s, "&" + name, inputMap.get(name), -1);
		}
		return s;
	}

	private String matchAnyRegion(String line, int fromIndex, String... startTokens) {
		for (String s : startTokens) {
			if (line.regionMatches(true, fromIndex, s, 0, s.length())) {
				return s;
			}
		}
		return null;
	}

	private boolean isForceEndStmt() {
		return SqlStrUtil.oraNeedFix(this.toString());
	}

	private void doVarCmd(String cmd) {
		// "VAR" alone lists all binds, "VAR x" shows one, "VAR x NUMBER" defines x with the
		// remaining words joined without spaces; a trailing semicolon is dropped first.
		String[] parts = StringUtils.split(SqlStrUtil.removeSemi(cmd));
		output = "";
		if (parts.length == 1) {
			for (SqlParamBean param : this.sqlRunTool.getParams()) {
				output += param.getName() + "\n";
				output += param.getType() + "\n";
			}
		}
		if (parts.length == 2) {
			SqlParamBean param = this.sqlRunTool.getParam(parts[1]);
			if (param == null) {
				output += "绑定的变量" + parts[1] + "不存在\n";
			} else {
				output += param.getName() + "\n";
				output += param.getType() + "\n";
			}
		}
		if (parts.length > 2) {
			SqlParamBean param = new SqlParamBean();
			param.setName(parts[1]);
			String type = "";
			// "VAR x VARCHAR2 (10)" gives the type "VARCHAR2(10)".
			for (int i = 2; i < parts.length; i++) {
				type += parts[i];
			}
			param.setType(type);
			this.sqlRunTool.addParam(param);
		}
		outputDone = true;
	}

	private void doPrintCmd(String cmd) {
		// The cmd argument is replaced by the last line alone. "PRINT a b" prints each name found
		// and reports each missing one. Each value is shown as its name, a dashed line and the
		// value, with an empty line for null.
		cmd = SqlStrUtil.removeSemi(lines.get(lines.size() - 1));
		String[] parts = StringUtils.split(cmd);
		output = "";
		if (parts.length == 1) {
			for (SqlParamBean param : this.sqlRunTool.getParams()) {
				this.printSqlParam(param);
			}
		} else {
			for (int i = 1; i < parts.length; i++) {
				SqlParamBean param = this.sqlRunTool.getParam(parts[i]);
				if (param != null) {
					this.printSqlParam(param);
				} else {
					output += "绑定的变量" + parts[i] + "不存在\n";
				}
			}
		}
		outputDone = true;
	}

	private void printSqlParam(SqlParamBean param) {
		output += param.getName() + "\n";
		output += "-------------\n";
		if (param.getValue() == null) {
			output += "\n";
		} else {
			output += param.getValue() + "\n";
		}
	}

	/**
	 * No connection and no run tool; only the parsing methods can be used.
	 */
	public OraCmdTool() {
	}
}
