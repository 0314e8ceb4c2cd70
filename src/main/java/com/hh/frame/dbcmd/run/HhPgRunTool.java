/*
 * Runs one user command on a PostgreSQL-family connection and leaves the outcome in the inherited
 * fields: a result set with headers, an update count, a message in output, or a caught exception
 * in expt. runSql first picks the catalog prefix from the connection's database type, then routes
 * the input by command type. Plain SQL goes to a Statement, BEGIN/CALL/DO blocks go to
 * ProcRunTool, DESC becomes a catalog query built for the found object, and COPY goes to the
 * driver's copy API or a server-side update. Only the SQL path and a DESC that reaches its query
 * assign hasRs, so only they reach the result-set or update-count step; the other paths report
 * through output alone.
 */
package com.hh.frame.dbcmd.run;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.dbcmd.DbInfoUtil;
import com.hh.frame.dbobj2.findobj.FindObjModel;
import com.hh.frame.dbobj2.findobj.FindObjType;
import com.hh.frame.dbobj2.findobj.FindObjUtil;
import com.hh.frame.sqlwin.ProcRunTool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hhdbsql.HHConnection;
import org.hhdbsql.copy.CopyManager;
import org.postgresql.PGConnection;

/**
 * 执行sql语句的类，可得到sql语句执行后的消息、状态、内容、异常
 */
public class HhPgRunTool extends AbsRunTool {
    /**
     * Chooses both the catalog names written into the DESC queries (for example hh_catalog versus
     * pg_catalog) and which driver's CopyManager doCopy casts the connection to. runSql resets it
     * from the connection on every call, so the initial hh only holds until the first run.
     */
    private HHdbPgsqlPrefixEnum prefix = HHdbPgsqlPrefixEnum.hh;
    private DBTypeEnum dbTypeEnum;

    public HhPgRunTool(Connection conn) {
        super(conn);
    }

    @Override
    public void runSql(String input, DbCmdType type) {
        // Errors from any branch are caught below and kept in expt instead of being thrown, so
        // callers have to check that field.
        status = JobStatus.RUNNING;
        try {
            dbTypeEnum = DriverUtil.getDbType(conn);
            // hhdb connections get the hh prefix and every other database type gets the pg prefix.
            prefix = dbTypeEnum.equals(DBTypeEnum.hhdb) ? HHdbPgsqlPrefixEnum.hh : HHdbPgsqlPrefixEnum.pg;
            sql = SqlStrUtil.trim(dbTypeEnum, input);
            if (type == DbCmdType.SQL) {
                stmt = conn.createStatement();
                hasRs = stmt.execute(sql);
            } else if (type == DbCmdType.BEGIN || type == DbCmdType.CALL || type == DbCmdType.PG_DO) {
                // BEGIN blocks, CALL statements and DO blocks all go through ProcRunTool, which
                // returns server messages instead of a result set.
                execute();
            } else if (type == DbCmdType.DESC) {
                doDesc(input);
            } else if (type == DbCmdType.PG_COPY) {
                doCopy(input);
            }
            // When hasRs is non-null, true means the result set is taken from the same statement
            // along with its headers, and false means its update count is read.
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
     * Handles two forms. A backslash-prefixed client copy has its quoted file path swapped for
     * stdin or stdout and is streamed through the driver's copy API; any other COPY text is run as
     * an ordinary update on the server. Either way output ends with ", COPY n", where n is the
     * returned count.
     */
    private void doCopy(String input) throws Exception {
        long result = 0;
        if (input.trim().startsWith("\\")) {
            input = input.trim();
            // sb holds the trimmed text so the quoted path can be cut out in place, while input
            // stays unchanged for the direction and path searches.
            StringBuilder sb = new StringBuilder(input);
            // The direction is looked for after the first ")" so that " from " inside a column
            // list or subquery is not taken as the direction; FROM is matched in any case.
            int index = input.indexOf(")");
            boolean isCopyFrom;
            if (index == -1) {
                isCopyFrom = StringUtils.containsIgnoreCase(input, " from ");
            } else {
                isCopyFrom = StringUtils.containsIgnoreCase(input.substring(index), " from ");
            }
            // The path is the text between the first " '" and the first "' ", or the last quote
            // when none is followed by a space, trimmed; spaces inside the path stay.
            int pathStart = input.indexOf(" '");
            int pathEnd = input.indexOf("' ");
            if (pathEnd == -1)
                pathEnd = input.lastIndexOf("'");
            // Example: for \copy t(a,b) from '/tmp/x.csv' with csv, pathStart is the space before
            // the opening quote and pathEnd is the quote before " with", so filePath is
            // /tmp/x.csv.
            String filePath = sb.substring(pathStart + 2, pathEnd).trim();
            if (prefix == HHdbPgsqlPrefixEnum.hh) {
                CopyManager cpManager = ((HHConnection) conn).getCopyAPI();
                if (isCopyFrom) {
                    // Replacing from pathStart to two past pathEnd removes the quotes and the
                    // spaces around them, giving \copy t(a,b) from stdin with csv. When the path
                    // ends the line, pathEnd+2 is one past the end, and StringBuilder.replace
                    // stops at the length instead.
                    sb.replace(pathStart, pathEnd + 2, " stdin ");
                    try (InputStream ip = new FileInputStream(filePath)) {
                        // substring(1) drops the leading backslash so the server receives a plain
                        // COPY ... FROM STDIN, with the file's bytes fed as the copy data;
                        // try-with-resources closes the file even if the copy fails.
                        result = cpManager.copyIn(sb.substring(1), ip);
                    }
                } else {
                    // Same rewrite toward stdout; FileOutputStream creates or truncates the target
                    // file before any rows arrive.
                    sb.replace(pathStart, pathEnd + 2, " stdout ");
                    try (OutputStream op = new FileOutputStream(filePath)) {
                        result = cpManager.copyOut(sb.substring(1), op);
                    }
                }
            } else {
                // The cast to PGConnection throws ClassCastException for a connection of another
                // driver, and runSql stores that in expt.
                org.postgresql.copy.CopyManager cpManager = ((PGConnection) conn).getCopyAPI();
                if (isCopyFrom) {
                    sb.replace(pathStart, pathEnd + 2, " stdin ");
                    try (InputStream ip = new FileInputStream(filePath)) {
                        result = cpManager.copyIn(sb.substring(1), ip);
                    }
                } else {
                    sb.replace(pathStart, pathEnd + 2, " stdout ");
                    try (OutputStream op = new FileOutputStream(filePath)) {
                        result = cpManager.copyOut(sb.substring(1), op);
                    }
                }
            }
        } else {
            // Without a leading backslash the statement, including any file path, is run unchanged
            // by the server, and the returned count becomes result.
            result = SqlExeUtil.executeUpdate(conn, input);
        }
        output = DbInfoUtil.getExecSucInfo(input, -1, lang) + ", COPY " + result;
    }

    private void execute() throws Exception {
        // ProcRunTool runs the already-trimmed sql; each returned message is appended on its own
        // line after the success text, and no result set or count is recorded.
        List<String> messages = new ProcRunTool(conn, sql).procRun();
        output = DbInfoUtil.getExecSucInfo(sql, -1, lang);
        for (String message : messages) {
            output += "\n" + message;
        }
    }

    /**
     * 描述表、视图、物化视图、函数、存储过程或序列的结构
     *
     * @param input 用户输入的sql语句。
     */
    private void doDesc(String input) throws Exception {
        String objName;
        // Example: "desc public.t;" loses the semicolon here and the keyword below, leaving "
        // public.t", which is trimmed before the lookup.
        input = SqlStrUtil.removeEnd(input, ';');
        // "describe" is tested first, ignoring case, because "desc" is its prefix.
        if (StringUtils.startsWithIgnoreCase(input, "describe")) {
            objName = StringUtils.removeStartIgnoreCase(input, "describe");
        } else {
            objName = StringUtils.removeStartIgnoreCase(input, "desc");
        }
        FindObjModel findObj = FindObjUtil.find(objName.trim(), conn);
        // A failed lookup ends with a message and runs no statement, so hasRs is not assigned and
        // runSql skips the result step.
        if (findObj == null) {
            output = "对象不存在";
            return;
        } else if (findObj.getType() == FindObjType.TABLE) {
            // Table columns are read by the table's oid, skipping system columns (attnum <= 0) and
            // dropped ones, in column order. The primary-key flag comes from unnesting conkey of
            // the table's 'p' constraints, and distribution_key is a constant FALSE.
            sql = String.format(
                    "SELECT a.attname                                       AS column_name,\n" +
                            prefix + "_catalog.format_type(a.atttypid, a.atttypmod) AS type,         --数据类型\n" +
                            "       a.attnotnull                                    AS is_null_value,         --可空的\n" +
                            "       a.attnum                                        AS id,               -- ID\n" +
                            "       (SELECT SUBSTRING(" + prefix + "_catalog." + prefix + "_get_expr(d.adbin, d.adrelid)\n" +
                            "                         FOR 128) AS default_value\n" +
                            "        FROM " + prefix + "_catalog." + prefix + "_attrdef d\n" +
                            "        WHERE d.adrelid = a.attrelid\n" +
                            "          AND d.adnum = a.attnum\n" +
                            "          AND a.atthasdef)                             AS default_value,    --默认值\n" +
                            "       EXISTS\n" +
                            "           (SELECT 1\n" +
                            "            FROM (SELECT unnest(conkey) attnum\n" +
                            "                  FROM " + prefix + "_constraint\n" +
                            "                  WHERE conrelid = a.attrelid\n" +
                            "                    AND contype = 'p') c\n" +
                            "            WHERE c.attnum = a.attnum)                 AS primary_key,      --主键\n" +
                            "       FALSE                                           AS distribution_key, --外键\n" +
                            "       d.description                                   AS COMMENT           --注释\n" +
                            "FROM " + prefix + "_attribute a\n" +
                            "         LEFT OUTER JOIN " + prefix + "_description d\n" +
                            "                         ON (a.attrelid = d.objoid AND d.objsubid = a.attnum)" +
                            "WHERE a.attrelid = %s --表ID\n" +
                            "  AND a.attnum > 0\n" +
                            "  AND NOT a.attisdropped\n" +
                            "ORDER BY a.attnum;",
                    findObj.getId());
        } else if (findObj.getType() == FindObjType.VIEW) {
            // Views are matched by schema and name rather than oid, and the class catalog is
            // joined on relname only to supply the oid and comment; materialized views below
            // follow the same pattern.
            sql = String.format("select c.oid as oid ,v.viewname as view_name,v.schemaname as schema_name," +
                    "v.definition as define,obj_description(c.oid,'" + prefix + "_class') as comment " +
                    "from " + prefix + "_views v left join " + prefix + "_class c on viewname = c.relname" +
                    " where schemaname='%s' and viewname='%s'", findObj.getSchema(), findObj.getName());
        } else if (findObj.getType() == FindObjType.M_VIEW) {
            sql = String.format("select c.oid as oid,v.matviewname as mview_name,v.schemaname as schema_name," +
                    "v.definition as define,obj_description(c.oid,'" + prefix + "_class') as comment " +
                    "from " + prefix + "_matviews v left join " + prefix + "_class c on matviewname = c.relname" +
                    " where schemaname='%s' and matviewname='%s'", findObj.getSchema(), findObj.getName());
        } else if (findObj.getType() == FindObjType.FUNCTION || findObj.getType() == FindObjType.PROCEDURE) {
            // Functions and procedures share one query keyed by oid, returning the argument list
            // text and the body source.
            sql = String.format("SELECT proname,oid," + prefix + "_catalog." + prefix + "_get_function_arguments(oid) AS arguments,prosrc" +
                    " FROM " + prefix + "_proc where oid=%s;", findObj.getId());
        } else if (findObj.getType() == FindObjType.SEQUENCE) {
            // last_value is read straight from the sequence relation named "schema"."name". The
            // catalog row is matched by the sequence's oid.
            sql = String.format("SELECT seqstart AS \"Start\",seqmin AS \"Minimum\",seqmax AS \"Maximum\",seqincrement AS \"Increment\",CASE WHEN seqcycle THEN 'yes' ELSE 'no' END AS \"Cycles?\",seqcache AS \"Cache\", (select last_value from \"%s\".\"%s\") as last_value " +
                    "FROM " + prefix + "_catalog." + prefix + "_sequence WHERE seqrelid = '%s'", findObj.getSchema().replace("\"", "\"\""), findObj.getName().replace("\"", "\"\""), findObj.getId());
        } else {
            // Any other found type ends with this message and no query.
            output = "对象无法描述";
            return;
        }
        // A fresh Statement is needed because the DESC path creates none earlier in runSql.
        stmt = conn.createStatement();
        hasRs = stmt.execute(sql);
    }
}
