/*
 * Holds the state of one statement run on a JDBC connection and turns its outcome into text. A
 * subclass's runSql fills stmt, hasRs, rs, headerList, count or expt, and nextPage then returns
 * the result set a page of pageNum rows at a time as space-aligned columns, or a single message.
 * Every ending path goes through done, which closes the statement and marks the job DONE, after
 * which nextPage returns null. resetVar2Run puts the state back to PREPARE for another run. Named
 * parameters are kept upper-cased in a list that subclasses share.
 */
package com.hh.frame.dbcmd.run;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.CharUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.dbcmd.DbInfoUtil;
import com.hh.frame.lang.LangEnum;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsRunTool {

	protected Connection conn;
	protected int pageNum = 10;
	protected Exception expt = null;
	protected Statement stmt;
	protected ResultSet rs;
	/**
	 * Tri-state: null means no statement result, so nextPage returns output as is; true pages rs;
	 * false reports the update count held in count.
	 */
	protected Boolean hasRs = null;
	/**
	 * Rows read so far across pages, or the update count; it also drives the page breaks in
	 * nextPage.
	 */
	protected int count = 0;
	protected String output;
	protected volatile String cancelMsg = null;
	protected List<String> headerList = null;
	protected JobStatus status = JobStatus.PREPARE;
	protected LangEnum lang = LangEnum.ZH;
	protected String sql;
	/**
	 * Text shown in place of SQL NULL cells, replaceable through setNullV.
	 */
	private String nullV = "____null";
	protected List<SqlParamBean> params = new ArrayList<SqlParamBean>();

	public AbsRunTool(Connection conn) {
		this.conn = conn;
	}

	public LangEnum getLang() {
		return lang;
	}

	public void setLang(LangEnum lang) {
		this.lang = lang;
	}

	public void addParam(SqlParamBean param) {
		// Names are upper-cased so lookups match regardless of case; an entry with the same name
		// is replaced and keeps its type when the new one has none, and the new entry goes to the
		// end of the list.
		param.setName(param.getName().toUpperCase());
		for (SqlParamBean p : params) {
			if (p.getName().equals(param.getName())) {
				if (param.getType() == null) {
					param.setType(p.getType());
				}
				params.remove(p);
				break;
			}
		}
		params.add(param);
	}

	public List<SqlParamBean> getParams() {
		return params;
	}

	public SqlParamBean getParam(String paramName) {
		for (SqlParamBean p : params) {
			if (p.getName().equalsIgnoreCase(paramName)) {
				return p;
			}
		}
		return null;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public abstract void runSql(String input, DbCmdType type);

	public String nextPage() {
		try {
			if (status == JobStatus.DONE) {
				return null;
			}
			if (cancelMsg != null) {
				return done(cancelMsg);
			}
			if (expt != null) {
				return done(expt.getMessage());
			}
			if (hasRs != null) {
				if (hasRs) {
					List<List<String>> lines = new ArrayList<>();
					// Reads rows until count reaches a multiple of pageNum: with pageNum 10 and 23
					// rows, calls return rows 1-10, then 11-20, then 21-23 plus the summary, which
					// ends the job; with exactly 20 rows the third call returns only the header
					// and the summary.
					do {
						if (!rs.next()) {
							output = fmtLines(lines) + DbInfoUtil.getSelSucInfo(count, lang);
							return done(output);
						}
						count++;
						List<String> line = new ArrayList<>();
						for (int j = 0; j < headerList.size(); j++) {
							String s = rs.getString(j + 1);
							// NULL cells become nullV, so formatting never sees a null.
							if (s == null) {
								s = nullV;
							}
							line.add(s);
						}
						lines.add(line);
					} while (count % pageNum != 0);
					return fmtLines(lines);
				} else {
					// Update path: count was set by runSql, so the message reports affected rows.
					output = DbInfoUtil.getExecSucInfo(sql, count, lang);
				}
			}
			return done(output);
		} catch (Exception e) {
			// Any failure while reading is kept in expt and ends the run with its message.
			expt = e;
			e.printStackTrace();
			return done(e.getMessage());
		}
	}

	public void cancel() {
		try {
			// Set before the statement is cancelled, so the run that ends reads it and its reset
			// clears it; set after, it could outlive that reset and end the next run.
			cancelMsg = "成功取消";
			stmt.cancel();
		} catch (SQLException e) {
			cancelMsg = "取消异常" + e.getMessage();
		}
	}

	public boolean isPrepareRun() {
		if (status == JobStatus.PREPARE) {
			return true;
		}
		return false;
	}

	public void resetVar2Run() {
		status = JobStatus.PREPARE;
		output = null;
		count = 0;
		cancelMsg = null;
		expt = null;
		hasRs = null;
	}

	public Exception getExpt() {
		return expt;
	}

	protected void setHeaderList() throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		headerList = new ArrayList<String>();
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			// The column label (an alias) is preferred; the plain column name is the fallback when
			// the label is empty.
			String name = rsmd.getColumnLabel(i + 1);
			if (name == null || name.length() == 0) {
				name = rsmd.getColumnName(i + 1);
			}
			headerList.add(name);
		}
	}

	public void setNullV(String value) {
		this.nullV = value;
	}

	public String getNullV() {
		return nullV;
	}

	protected String fmtLines(List<List<String>> lines) {
		// Widths cover the header and this page's rows only, so column alignment can differ from
		// one page to the next.
		List<Integer> wList = toWidthList(lines);
		StringBuilder sb = new StringBuilder();
		int size = headerList.size();
		for (int i = 0; i < size; i++) {
			String s = headerList.get(i);
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(feedSpace(s, wList.get(i)));
			if (i == size - 1) {
				sb.append("\n");
			}
		}

		// Dash underline sized to each column, joined by single spaces like the header and rows.
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(StringUtils.repeat('-', wList.get(i)));
			if (i == size - 1) {
				sb.append("\n");
			}
		}

		for (List<String> line : lines) {
			for (int i = 0; i < size; i++) {
				String s = line.get(i);
				if (i > 0) {
					sb.append(' ');
				}
				sb.append(feedSpace(s, wList.get(i)));
				if (i == size - 1) {
					sb.append("\n");
				}
			}
		}
		return sb.toString();
	}

	protected String done(String doneMsg) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// A close failure is appended to the message rather than thrown.
			doneMsg += "\n" + e.getMessage();
		}
		if (expt != null) {
			// The message of a NullPointerException is replaced by a fixed text and its stack
			// trace printed.
			if (expt instanceof NullPointerException) {
				expt.printStackTrace();
				doneMsg = "空指针错误";
			}
		}
		// Marks the job DONE, so later nextPage calls return null.
		status = JobStatus.DONE;
		return doneMsg;
	}

	private String feedSpace(String s, int width) {
		// Pads by display width, so a cell with Chinese characters gets fewer spaces; a negative
		// gap gives no padding, since repeat returns an empty string for a negative count.
		int spaceLen = width - width(s);
		return s + StringUtils.repeat(' ', spaceLen);
	}

	private List<Integer> toWidthList(List<List<String>> lines) {
		List<Integer> widthList = new ArrayList<Integer>();
		// Starts from the header widths, then widens each column to its longest cell as measured
		// by width.
		for (String s : headerList) {
			widthList.add(width(s));
		}

		for (List<String> line : lines) {
			for (int j = 0; j < line.size(); j++) {
				int newWidth = width(line.get(j));
				if (newWidth > widthList.get(j)) {
					widthList.set(j, newWidth);
				}
			}
		}
		return widthList;
	}

	/**
	 * Counts display columns: a Chinese character takes two, any other one, so "ab中" is 4 wide.
	 * Empty strings count as 0.
	 */
	private int width(String s) {
		if (StringUtils.isEmpty(s)) {
			return 0;
		}
		int width = 0;
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (CharUtil.checkType(c) == CharUtil.CharType.CHINESE) {
				width = width + 2;
			} else {
				width++;
			}
		}
		return width;
	}
}
