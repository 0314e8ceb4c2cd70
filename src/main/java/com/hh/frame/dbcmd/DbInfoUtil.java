/*
 * Builds short localized success messages for a console after a statement runs. Texts come from
 * LangMgr2 under this class's name, keyed by the LK_ constants, and the static block merges them
 * in before any lookup. getExecSucInfo strips a leading comment and matches the first keyword:
 * insert, update and delete give a row-count message, several commands give a fixed success text,
 * and create, drop and alter go to screenSql, which matches the object-type keyword. A statement
 * matching none of these yields an empty string.
 */
package com.hh.frame.dbcmd;

import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.lang.LangEnum;
import com.hh.frame.lang.LangMgr2;
import com.hh.frame.test.TestUtil;

import java.io.IOException;

/**
 * 取得提示信息, 成功 ，执行结果
 */
public class DbInfoUtil {
    /**
     * These are resource keys, not display text; each is looked up through getLang.
     */
    private static final String LK_SELECTED = "selected";
    private static final String LK_ALTER = "alter";
    private static final String LK_DATABASE = "database";
    private static final String LK_DELETED = "deleted";
    private static final String LK_DROPPED = "dropped";
    private static final String LK_TYPE = "type";
    private static final String LK_TABLE = "table";
    private static final String LK_TRIGGER = "trigger";
    private static final String LK_PROCEDURE = "procedure";
    private static final String LK_PACKAGE = "package";
    private static final String LK_PACKAGE_BODY = "package_body";
    private static final String LK_SYNONYM = "synonym";
    private static final String LK_SEQUENCE = "sequence";
    private static final String LK_SUC_RUN = "suc_run";
    private static final String LK_INDEX = "index";
    private static final String LK_VIEW = "view";
    private static final String LK_FUNCTION = "function";
    private static final String LK_INSERTED = "inserted";
    private static final String LK_UPDATED = "updated";
    private static final String LK_CREATED = "created";
    private static final String LK_ROW = "row";
    private static final String LK_ROWS = "rows";

    static {
        try {
            // A load failure is only printed, so later lookups depend on whatever LangMgr2 holds.
            LangMgr2.loadMerge(DbInfoUtil.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getSelSucInfo(int count, LangEnum lang) {
        // Row-count message for a query, e.g. count 2 gives "2 " plus the rows and selected texts.
        return fmtRowAction(count, LK_SELECTED, lang);
    }

    public static String getExecSucInfo(String sql, int count, LangEnum lang) {
        sql = SqlStrUtil.trimSqlCmtAtBegin(sql);
        if (TestUtil.startWithTokenIgnoreAll(sql, "insert")) {
            return fmtRowAction(count, LK_INSERTED, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "update")) {
            return fmtRowAction(count, LK_UPDATED, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "delete")) {
            return fmtRowAction(count, LK_DELETED, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "set")) {
            // set, copy and \copy share the same generic success text.
            return getLang(LK_SUC_RUN, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "copy")) {
            return getLang(LK_SUC_RUN, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "\\copy")) {
            return getLang(LK_SUC_RUN, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "commit")) {
            // Uses the literal key "commit" rather than an LK_ constant.
            return getLang("commit", lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "create")) {
            return screenSql(sql, LK_CREATED, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "drop")) {
            return screenSql(sql, LK_DROPPED, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, "alter")) {
            return screenSql(sql, LK_ALTER, lang);
        } else if (TestUtil.startWithAnyTokenIgnoreCase(sql, "begin", "call", "do", "go")) {
            return getLang(LK_PROCEDURE, lang) + " " + getLang(LK_SUC_RUN, lang);
        } else {
            // An empty string means no message for this statement.
            return "";
        }
    }

    private static String screenSql(String sql, String action, LangEnum lang) {
        // Maps the action key back to the statement's leading keyword, so the checks below match,
        // for example, "drop" followed by "table".
        String type = "";
        if (action.equals(LK_CREATED)) {
            type = "create";
        } else if (action.equals(LK_DROPPED)) {
            type = "drop";
        } else if (action.equals(LK_ALTER)) {
            type = "alter";
        }

        // Order matters: "package body" is tested before "package", so a package body is not
        // reported as a package. Materialized views and "or replace" forms count as their base
        // object types. Example: "drop table table_name" gives type "drop", matches table, and
        // returns the table text plus the dropped text.
        if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_DATABASE)) {
            return fmtObjAction(LK_DATABASE, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_TABLE)) {
            return fmtObjAction(LK_TABLE, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_INDEX)) {
            return fmtObjAction(LK_INDEX, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, "view") || TestUtil.startWithTokenIgnoreAll(sql, type, "materialized", "view")
                || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", "view")) {
            return fmtObjAction(LK_VIEW, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_FUNCTION) || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_FUNCTION)) {
            return fmtObjAction(LK_FUNCTION, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_PROCEDURE) || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_PROCEDURE)) {
            return fmtObjAction(LK_PROCEDURE, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_SEQUENCE)) {
            return fmtObjAction(LK_SEQUENCE, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_TYPE) || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_TYPE)) {
            return fmtObjAction(LK_TYPE, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_PACKAGE, "body") ||
                TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_PACKAGE, "body")) {
            return fmtObjAction(LK_PACKAGE_BODY, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_PACKAGE) || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_PACKAGE)) {
            return fmtObjAction(LK_PACKAGE, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_TRIGGER) || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_TRIGGER)) {
            return fmtObjAction(LK_TRIGGER, action, lang);
        } else if (TestUtil.startWithTokenIgnoreAll(sql, type, LK_SYNONYM) || TestUtil.startWithTokenIgnoreAll(sql, type, "or", "replace", LK_SYNONYM)) {
            return fmtObjAction(LK_SYNONYM, action, lang);
        } else {
            return "";
        }
    }

    private static String fmtRowAction(int count, String action, LangEnum lang) {
        // Only counts above 1 use the plural key; 0, 1 and negative counts use the singular.
        // Example: count 2 with inserted gives "2 " plus the rows and inserted texts.
        if (count > 1) {
            return count + " " + getLang(LK_ROWS, lang) + " " + getLang(action, lang);
        } else {
            return count + " " + getLang(LK_ROW, lang) + " " + getLang(action, lang);
        }
    }

    private static String fmtObjAction(String objType, String action, LangEnum lang) {
        // Message is the object text, a space, then the action text.
        return getLang(objType, lang) + " " + getLang(action, lang);
    }

    private static String getLang(String key, LangEnum lang) {
        // Lookup is keyed by the full class name plus the key and language.
        return LangMgr2.getValue(DbInfoUtil.class.getName(), key, lang);
    }

    public static void main(String[] args) {
        // Prints sample messages in both languages for a range of statement kinds, including ones
        // with leading comments.
        System.out.println(getSelSucInfo(2, LangEnum.EN));
        System.out.println(getSelSucInfo(2, LangEnum.ZH));
        System.out.println(getExecSucInfo("/**ssss*/delete from t1", 2, LangEnum.EN));

        System.out.println(getExecSucInfo("update set id=2 ", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("create table aa(id int) ", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("drop table table_name ", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("DROP INDEX index_name", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("drop database test", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("/**ssss*/alter database aa ADD column_name datatype;", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("begin DBMS_OUTPUT.PUT_LINE('Hello World'); end;", 1, LangEnum.ZH));
        System.out.println(getExecSucInfo("call proc(1);", 1, LangEnum.EN));
    }
}
