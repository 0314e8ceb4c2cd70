package com.hh.frame.dbobj2.findobj;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.DriverUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a named object in the catalog of the connection's database.
 */
public class FindObjUtil {

    /**
     * name is obj or schema.obj; a quoted part keeps its case, otherwise the dialect folds it;
     * without a schema the connection's current schema is used. Null when nothing is found.
     */
    public static FindObjModel find(String name, Connection conn) throws Exception {
        DBTypeEnum dbType = DriverUtil.getDbType(conn);
        List<String> parts = splitName(name, dbType);
        String obj = parts.get(parts.size() - 1);
        String schema = parts.size() > 1 ? parts.get(0) : (dbType == DBTypeEnum.mysql ? conn.getCatalog() : conn.getSchema());
        if (dbType == DBTypeEnum.pgsql || dbType == DBTypeEnum.hhdb) {
            String p = (dbType == DBTypeEnum.hhdb ? HHdbPgsqlPrefixEnum.hh : HHdbPgsqlPrefixEnum.pg).name();
            String ns = " JOIN " + p + "_catalog." + p + "_namespace n ON n.oid = ";
            FindObjModel model = query(conn, "SELECT CASE c.relkind WHEN 'v' THEN 'VIEW' WHEN 'm' THEN 'M_VIEW' WHEN 'S' THEN 'SEQUENCE' ELSE 'TABLE' END,"
                    + " n.nspname, c.relname, c.oid FROM " + p + "_catalog." + p + "_class c" + ns + "c.relnamespace"
                    + " WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('r', 'p', 'v', 'm', 'S')", schema, obj);
            return model != null ? model
                    : query(conn, "SELECT CASE p.prokind WHEN 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END, n.nspname, p.proname, p.oid FROM "
                            + p + "_catalog." + p + "_proc p" + ns + "p.pronamespace WHERE n.nspname = ? AND p.proname = ?", schema, obj);
        } else if (dbType == DBTypeEnum.mysql) {
            FindObjModel model = query(conn, "SELECT CASE table_type WHEN 'VIEW' THEN 'VIEW' WHEN 'SYSTEM VIEW' THEN 'VIEW' WHEN 'SEQUENCE' THEN 'SEQUENCE'"
                    + " ELSE 'TABLE' END, table_schema, table_name, NULL FROM information_schema.tables WHERE table_schema = ? AND table_name = ?", schema, obj);
            return model != null ? model
                    : query(conn, "SELECT routine_type, routine_schema, routine_name, NULL FROM information_schema.routines"
                            + " WHERE routine_schema = ? AND routine_name = ?", schema, obj);
        } else if (dbType == DBTypeEnum.oracle || dbType == DBTypeEnum.dm) {
            return query(conn, "SELECT CASE object_type WHEN 'MATERIALIZED VIEW' THEN 'M_VIEW' ELSE object_type END, owner, object_name, object_id"
                    + " FROM all_objects WHERE owner = ? AND object_name = ? AND object_type IN"
                    + " ('TABLE', 'VIEW', 'MATERIALIZED VIEW', 'FUNCTION', 'PROCEDURE', 'SEQUENCE', 'TYPE', 'TRIGGER', 'PACKAGE', 'SYNONYM')", schema, obj);
        } else if (dbType == DBTypeEnum.sqlserver) {
            FindObjModel model = query(conn, "SELECT CASE o.type WHEN 'U' THEN 'TABLE' WHEN 'V' THEN 'VIEW' WHEN 'P' THEN 'PROCEDURE' WHEN 'SO' THEN 'SEQUENCE'"
                    + " WHEN 'TR' THEN 'TRIGGER' WHEN 'R' THEN 'RULE' WHEN 'SN' THEN 'SYNONYM' ELSE 'FUNCTION' END, s.name, o.name, o.object_id"
                    + " FROM sys.objects o JOIN sys.schemas s ON s.schema_id = o.schema_id"
                    + " WHERE s.name = ? AND o.name = ? AND o.type IN ('U', 'V', 'P', 'FN', 'IF', 'TF', 'SO', 'TR', 'R', 'SN')", schema, obj);
            return model != null ? model
                    : query(conn, "SELECT 'TYPE', s.name, t.name, t.user_type_id FROM sys.types t JOIN sys.schemas s ON s.schema_id = t.schema_id"
                            + " WHERE s.name = ? AND t.name = ?", schema, obj);
        }
        return null;
    }

    /**
     * Splits on dots outside quotes; quoted parts lose their quotes and keep their case.
     */
    private static List<String> splitName(String name, DBTypeEnum dbType) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        boolean anyQuote = false;
        for (int i = 0; i <= name.length(); i++) {
            char c = i < name.length() ? name.charAt(i) : '.';
            if (c == '"' || c == '`') {
                quoted = !quoted;
                anyQuote = true;
            } else if (c == '.' && !quoted) {
                String s = part.toString().trim();
                if (!anyQuote && (dbType == DBTypeEnum.pgsql || dbType == DBTypeEnum.hhdb)) {
                    s = s.toLowerCase();
                } else if (!anyQuote && (dbType == DBTypeEnum.oracle || dbType == DBTypeEnum.dm)) {
                    s = s.toUpperCase();
                }
                parts.add(s);
                part.setLength(0);
                anyQuote = false;
            } else {
                part.append(c);
            }
        }
        return parts;
    }

    /**
     * Reads the first row as type name, schema, name and id.
     */
    private static FindObjModel query(Connection conn, String sql, String schema, String name) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new FindObjModel(FindObjType.valueOf(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getString(4));
            }
        }
    }
}
