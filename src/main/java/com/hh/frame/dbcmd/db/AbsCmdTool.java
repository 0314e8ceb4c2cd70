/*
 * Collects console input one line at a time, tracks any quote or comment left open, and decides
 * when the buffered lines form a complete command. put appends a line and updates the quote state.
 * isDone decides completion by combining toType, forceEnd, isForceEndSql and semiEnd. hasOutPut
 * then produces the result page by page: prompts, comments and blank lines are answered locally,
 * and everything else goes through the run tool the constructor picked from the connection's
 * database type. Subclasses override the scanning, the classification and the end rules for their
 * own database.
 */
package com.hh.frame.dbcmd.db;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.dbcmd.run.AbsRunTool;
import com.hh.frame.dbcmd.run.DmRunTool;
import com.hh.frame.dbcmd.run.HhPgRunTool;
import com.hh.frame.dbcmd.run.MysqlRunTool;
import com.hh.frame.dbcmd.run.OraRunTool;
import com.hh.frame.dbcmd.run.SqlserverRunTool;
import com.hh.frame.dbobj2.util.OraConnCfgUtil;
import com.hh.frame.test.TestUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsCmdTool {
	/**
	 * Raw input lines in the order they were put; toString joins them with "\n" and no trailing
	 * newline.
	 */
	protected List<String> lines = new ArrayList<String>();
	/**
	 * Quote or comment still open after the last scanned line, or null; while it is non-null a
	 * trailing ";" does not finish the command.
	 */
	protected PkgQuoteType qType = null;
	protected Connection conn = null;
	/**
	 * Stays null when no JdbcBean is given; reset checks for that, while setNullV, cancel,
	 * hasOutPut and the other delegating methods expect it to be set.
	 */
	protected AbsRunTool sqlRunTool = null;
	protected String output = null;
	/**
	 * Set once the command has no more output, so later hasOutPut calls return false until reset.
	 */
	protected Boolean outputDone = false;

	protected String inputPrefix = "SQL>";

	public void put(String line) {
		lines.add(line);
		// Quote state is carried across lines, so lines must be put in input order; a -- comment
		// ends with its line.
		this.setQType(line);
		if (qType == PkgQuoteType.LINE_CMT) {
			qType = null;
		}
	}

	public List<String> getLines() {
		return lines;
	}

	/**
	 * With a null JdbcBean no connection is opened, and the tool can only split and classify
	 * input. For Oracle, OraConnCfgUtil.enableOutput is also called on the new connection.
	 */
	public AbsCmdTool(JdbcBean jdbc) throws Exception {
		if (jdbc != null) {
			this.conn = ConnUtil.getConn(jdbc);
			DBTypeEnum dbType = DriverUtil.getDbType(jdbc);
			if (dbType == DBTypeEnum.oracle) {
				this.sqlRunTool = new OraRunTool(this.conn);
				OraConnCfgUtil.enableOutput(this.conn);
			} else if (dbType == DBTypeEnum.mysql) {
				this.sqlRunTool = new MysqlRunTool(this.conn);
			} else if (dbType == DBTypeEnum.hhdb || dbType == DBTypeEnum.pgsql) {
				this.sqlRunTool = new HhPgRunTool(this.conn);
			} else if (dbType == DBTypeEnum.sqlserver) {
				this.sqlRunTool = new SqlserverRunTool(this.conn);
			} else if (dbType == DBTypeEnum.dm) {
				this.sqlRunTool = new DmRunTool(this.conn);
			} else {
				// Any other database type is rejected here, and the connection already opened is
				// closed.
				ConnUtil.close(this.conn);
				throw new Exception("not support " + dbType.name());
			}
		}
	}

	public String getInputPrefix() {
		return inputPrefix;
	}

	public void setInputPrefix(String inputPrefix) {
		this.inputPrefix = inputPrefix;
	}

	/**
	 * Each of these checks calls isDone first, so an empty or unfinished buffer never matches;
	 * that also keeps toType from reading a last line that does not exist.
	 */
	public boolean isClearInput() {
		return this.isDone() && this.toType() == DbCmdType.CLAER;
	}

	public boolean isFileInput() {
		return this.isDone() && this.toType() == DbCmdType.FILE_CMD;
	}

	public boolean isOutFile() {
		return this.isDone() && this.toType() == DbCmdType.PG_OUT_FILE;
	}

	/**
	 * 变量名
	 */
	public Set<String> getInputNames() {
		return new HashSet<String>();
	}

	/**
	 * 变量输入值
	 */
	public void addInput(String name, String value) {
	}

	public void setNullV(String value) {
		this.sqlRunTool.setNullV(value);
	}

	public String getNullV() {
		return this.sqlRunTool.getNullV();
	}

	/**
	 * Only the last line is used: the semicolon is removed, the first character is dropped and the
	 * rest is trimmed, so "@ /x/a.sql" gives "/x/a.sql".
	 */
	public String getInputPath() {
		String cmd = SqlStrUtil.removeSemi(lines.get(lines.size() - 1));
		return cmd.substring(1).trim();
	}

	/**
	 * Without a " '", the first two characters are dropped, so "\i /x/a.sql" gives "/x/a.sql".
	 * With quotes, "\i '/x/a b.sql'" has pathStart 2 and no "' ", so pathEnd is the last quote at
	 * 14, and substring(4, 14) gives "/x/a b.sql".
	 */
	public String getOutFilePath() {
		String cmd = SqlStrUtil.removeSemi(lines.get(lines.size() - 1));
		int pathStart = cmd.indexOf(" '");
		if (pathStart == -1) {
			return cmd.substring(2).trim();
		}
		int pathEnd = cmd.indexOf("' ");
		if (pathEnd == -1) {
			pathEnd = cmd.lastIndexOf("'");
		}
		return cmd.substring(pathStart + 2, pathEnd).trim();
	}

	/**
	 * The order matters. One-line types finish at once even with an open quote. A line holding
	 * only "/" finishes anything. Otherwise the command needs no open quote, no forced-end
	 * statement and a trailing semicolon.
	 */
	public Boolean isDone() {
		if (lines.size() == 0) {
			return false;
		}
		DbCmdType type = this.toType();
		if (this.oneLineType(type)) {
			return true;
		}
		if (this.forceEnd()) {
			return true;
		}
		if (qType == null && !this.isForceEndSql() && this.semiEnd()) {
			return true;
		}
		return false;
	}

	/**
	 * The checks run in order and the first match wins; for example "desc emp" gives DESC, and
	 * END_LINE needs the whole buffer to be just ";" or "/".
	 */
	public DbCmdType toType() {
		String s = SqlStrUtil.trimMultiLineCmtAtBegin(this.toString());
		if (StringUtils.isBlank(s) && StringUtils.isBlank(lines.get(lines.size() - 1))) {
			return DbCmdType.BLANK_LINE;
		}
		if (TestUtil.startWithAnyTokenIgnoreCase(s, new String[] { "DESC", "DESCRIBE" })) {
			return DbCmdType.DESC;
		}
		if (StringUtils.startsWithIgnoreCase(s, "PROMPT")) {
			return DbCmdType.PROMPT;
		}
		if (StringUtils.startsWith(s, "--")) {
			return DbCmdType.COMMENT;
		}
		if (StringUtils.startsWith(s, "\\")) {
			return DbCmdType.PG_CMD;
		}
		if (s.equalsIgnoreCase("CLEAR")) {
			return DbCmdType.CLAER;
		}
		if (s.startsWith("@")) {
			return DbCmdType.FILE_CMD;
		}
		if (s.equals(";") || s.equals("/")) {
			return DbCmdType.END_LINE;
		}
		String sql = SqlStrUtil.trimSqlCmtAtBegin(s);
		if (StringUtils.startsWithIgnoreCase(sql, "DECLARE") || StringUtils.startsWithIgnoreCase(sql, "BEGIN")) {
			return DbCmdType.BEGIN;
		}
		if (StringUtils.startsWithIgnoreCase(sql, "CALL")) {
			return DbCmdType.CALL;
		}
		return DbCmdType.SQL;
	}

	/**
	 * Hook for subclasses. Returning true turns off the semicolon end in isDone, leaving
	 * forceEnd's "/" line as the way to finish.
	 */
	protected boolean isForceEndSql() {
		return false;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			sb.append(line);
			if (i < lines.size() - 1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * The list is replaced rather than cleared, so a list handed out earlier by getLines keeps its
	 * lines.
	 */
	public void reset() {
		lines = new ArrayList<String>();
		qType = null;
		outputDone = false;
		output = null;
		if (this.sqlRunTool != null) {
			this.sqlRunTool.resetVar2Run();
		}
	}

	public void cancel() throws Exception {
		sqlRunTool.cancel();
	}

	/** Scan position within the current line; subclasses and the quote helpers may advance it. */
	protected int i;

	/**
	 * Tracks whether the line leaves a quote or comment open.
	 */
	protected void setQType(String line) {
		i = 0;
		for (; i < line.length(); i++) {
			if (qType == null) {
				qType = this.beginCmmnType(i, line);
			} else {
				this.endCmmnType(i, line);
			}
		}
	}

	/**
	 * These types finish with the line that was just put, whatever the quote state.
	 */
	protected boolean oneLineType(DbCmdType type) {
		if (type == DbCmdType.PROMPT) {
			return true;
		}
		if (type == DbCmdType.COMMENT) {
			return true;
		}
		if (type == DbCmdType.PG_CMD) {
			return true;
		}
		if (type == DbCmdType.BLANK_LINE) {
			return true;
		}
		if (type == DbCmdType.FILE_CMD) {
			return true;
		}
		if (type == DbCmdType.CLAER) {
			return true;
		}
		if (type == DbCmdType.MYSQL_DELIMETER) {
			return true;
		}
		if (type == DbCmdType.ORA_EXEC) {
			return true;
		}
		if (type == DbCmdType.DESC) {
			return true;
		}
		if (type == DbCmdType.ORA_VAR) {
			return true;
		}
		if (type == DbCmdType.ORA_SET) {
			return true;
		}
		if (type == DbCmdType.ORA_PRINT) {
			return true;
		}
		if (type == DbCmdType.ORA_SHOW) {
			return true;
		}
		if (type == DbCmdType.ORA_DEFINE) {
			return true;
		}
		if (type == DbCmdType.END_LINE) {
			return true;
		}
		if (type == DbCmdType.PG_OUT_FILE) {
			return true;
		}
		return false;
	}

	public String getOutPut() {
		return output;
	}

	public void close() {
		ConnUtil.close(conn);
	}

	public void setPageNum(int pageNum) {
		this.sqlRunTool.setPageNum(pageNum);
	}

	public Exception getException() {
		return sqlRunTool.getExpt();
	}

	/**
	 * Call repeatedly; each true result leaves one page in output for getOutPut, and false means
	 * the output is exhausted.
	 */
	public Boolean hasOutPut() {
		DbCmdType dbCmdType = this.toType();
		if (outputDone) {
			return false;
		}
		if (dbCmdType == DbCmdType.PROMPT) {
			output = StringUtils.removeStartIgnoreCase(this.toString(), "PROMPT").trim();
			outputDone = true;
			return true;
		}
		if (dbCmdType == DbCmdType.COMMENT || dbCmdType == DbCmdType.BLANK_LINE || dbCmdType == DbCmdType.END_LINE) {
			output = "";
			outputDone = true;
			return true;
		}
		// The SQL runs only when the run tool reports it is prepared; later calls only fetch
		// further pages with nextPage, and a null page ends the output.
		if (sqlRunTool.isPrepareRun()) {
			sqlRunTool.runSql(this.toString(), this.toType());
		}
		output = this.sqlRunTool.nextPage();
		if (output == null) {
			outputDone = true;
			return false;
		}
		return true;
	}

	protected PkgQuoteType beginCmmnType(int index, String line) {
		if (line.charAt(index) == '\'') {
			return PkgQuoteType.S_QUOTE;
		}
		if (line.charAt(index) == '"') {
			return PkgQuoteType.D_QUOTE;
		}
		if (line.charAt(index) == '/' && index + 1 < line.length() && line.charAt(index + 1) == '*') {
			i++;
			return PkgQuoteType.MULTI_CMT;
		}
		if (line.startsWith("--", index)) {
			return PkgQuoteType.LINE_CMT;
		}
		return null;
	}

	/**
	 * Closes only the kind that is open, so a "'" inside a double-quoted string changes nothing.
	 * "'it''s'" opens at 0, closes at 3, reopens at 4 and closes at 6, ending with nothing open.
	 */
	protected void endCmmnType(int index, String line) {
		if (line.charAt(index) == '\'' && qType == PkgQuoteType.S_QUOTE) {
			qType = null;
			return;
		}
		if (line.charAt(index) == '"' && qType == PkgQuoteType.D_QUOTE) {
			qType = null;
			return;
		}
		if (line.charAt(index) == '*' && qType == PkgQuoteType.MULTI_CMT) {
			if (index + 1 < line.length() && line.charAt(index + 1) == '/') {
				i++;
				qType = null;
				return;
			}
		}
	}

	/**
	 * A line that is only "/" after trimming ends the command; isDone checks this before the quote
	 * state.
	 */
	protected boolean forceEnd() {
		if (lines.size() > 0) {
			String line = lines.get(lines.size() - 1);
			if (line.trim().equals("/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * SqlStrUtil.trimSqlCmtAtEnd is applied first, so the ";" is looked for before any comment at
	 * the end of the line.
	 */
	protected boolean semiEnd() {
		if (lines.size() > 0) {
			String line = lines.get(lines.size() - 1);
			if (SqlStrUtil.trimSqlCmtAtEnd(line).trim().endsWith(";")) {
				return true;
			}
		}
		return false;
	}

	protected boolean isEnd() {
		if (this.semiEnd() || this.forceEnd()) {
			return true;
		}
		return false;
	}

	/**
	 * No connection and no run tool; only the parsing methods can be used.
	 */
	public AbsCmdTool() {

	}
}
