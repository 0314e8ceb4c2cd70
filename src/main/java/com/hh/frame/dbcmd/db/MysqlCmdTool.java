package com.hh.frame.dbcmd.db;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;

import org.apache.commons.lang3.StringUtils;

public class MysqlCmdTool extends AbsCmdTool {
	/**
	 * Kept across reset; changed only when toType sees a DELIMITER command.
	 */
	private String delimiter = ";";
	/**
	 * Once set, toType returns MYSQL_CMT_STMT until reset.
	 */
	private boolean isCmtStmt = false;

	public MysqlCmdTool(JdbcBean jdbc) throws Exception {
		super(jdbc);
	}

	/**
	 * Also recognizes backtick quotes and versioned comments such as "/*!40101 ...".
	 */
	protected void setQType(String line) {
		i = 0;
		for (; i < line.length(); i++) {
			if (qType == null) {
				if (line.charAt(i) == '`') {
					qType = PkgQuoteType.MYSQL_QUOTE;
					i++;
				} else if (line.charAt(i) == '/' && i + 7 < line.length() && line.charAt(i + 1) == '*' && line.charAt(i + 2) == '!') {
					String s = line.substring(i + 3, i + 8);
					if (StringUtils.isNumeric(s)) {
						qType = PkgQuoteType.MYSQL_CMT_STMT;
						isCmtStmt = true;
					} else {
						qType = this.beginCmmnType(i, line);
					}
				} else {
					qType = this.beginCmmnType(i, line);
				}
			} else {
				if (line.charAt(i) == '`' && qType == PkgQuoteType.MYSQL_QUOTE) {
					i++;
					qType = null;
				} else if (line.charAt(i) == '*' && qType == PkgQuoteType.MYSQL_CMT_STMT) {
					if (i + 1 < line.length() && line.charAt(i + 1) == '/') {
						i++;
						qType = null;
						// Scanning of this line stops once the versioned comment closes.
						break;
					}
				} else {
					this.endCmmnType(i, line);
				}
			}
		}
	}

	/**
	 * After "DELIMITER $$", a line ending "END$$" finishes the command and a ";" no longer does.
	 */
	protected boolean semiEnd() {
		if (lines.size() > 0) {
			String line = lines.get(lines.size() - 1);
			if (SqlStrUtil.trimSqlCmtAtEnd(line).trim().endsWith(delimiter)) {
				return true;
			}
		}
		return false;
	}

	public Boolean hasOutPut() {
		DbCmdType dbCmdType = this.toType();
		if (outputDone) {
			return false;
		}
		if (dbCmdType == DbCmdType.MYSQL_DELIMETER) {
			output = "";
			outputDone = true;
			return true;
		}
		return super.hasOutPut();
	}

	public DbCmdType toType() {
		if (isCmtStmt) {
			return DbCmdType.MYSQL_CMT_STMT;
		}
		String line = this.toString().trim();
		if (StringUtils.startsWithIgnoreCase(line, "DELIMITER")) {
			// "DELIMITER $$" splits into ["DELIMITER", "$$"], so the delimiter becomes "$$"; a
			// bare "DELIMITER" keeps the current one.
			String[] arr = StringUtils.split(line);
			if (arr.length > 1) {
				delimiter = arr[1];
			}
			return DbCmdType.MYSQL_DELIMETER;
		}
		if (line.startsWith("##")) {
			return DbCmdType.COMMENT;
		}
		return super.toType();
	}

	public void reset() {
		super.reset();
		isCmtStmt = false;
	}

	public String toString() {
		String s = super.toString();
		if (StringUtils.startsWithIgnoreCase(s.trim(), "DELIMITER")) {
			return s;
		}
		// Removes one delimiter at the very end, so "select 1;" becomes "select 1".
		return StringUtils.removeEnd(s, delimiter);
	}

	public MysqlCmdTool() {

	}
}
