/*
 * Runs one SQL Server command on the given connection and leaves the outcome in fields inherited
 * from AbsRunTool: a result set with headers, an update count, an output message or a caught
 * exception. runSql trims the text and blanks GO lines, then chooses a path by command type. Plain
 * SQL runs directly; DESC rewrites the text into a catalog query; GO runs the text without its
 * separator lines. Every path runs through the shared stmt field, so runSql can read results after
 * the helper returns.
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

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class SqlserverRunTool extends AbsRunTool {

   public SqlserverRunTool(Connection conn) {
      super(conn);
   }

   @Override
   public void runSql(String sql, DbCmdType type) {
      try {
         status = JobStatus.RUNNING;
         this.sql = SqlStrUtil.trim(DBTypeEnum.sqlserver, sql);
         // Runs before the type dispatch, so SQL, DESC and GO commands all receive text with
         // GO lines already removed.
         trimGoWord();
         // A new statement is made per call and kept in the field so doDesc and doGo execute on
         // the same one that the result reading below inspects.
         stmt = this.conn.createStatement();
         if (type == DbCmdType.SQL || type == DbCmdType.BEGIN) {
            hasRs = stmt.execute(this.sql);
         } else if (type == DbCmdType.DESC) {
            doDesc(this.sql);
         } else if (type == DbCmdType.SQLSERVER_GO) {
            doGo(this.sql);
         }
         // A null hasRs means no branch executed anything, as in the DESC paths that only set
         // output, so neither a result set nor a count is read.
         if (hasRs != null) {
            if (hasRs) {
               this.rs = stmt.getResultSet();
               setHeaderList();
            } else {
               count = stmt.getUpdateCount();
            }
         }
      } catch (Exception e) {
         // Failures are stored for the caller rather than thrown.
         this.expt = e;
      }
   }

   private void doGo(String sql) throws Exception {
      // Splits into lines, keeping the line breaks, and rejoins them without any "go" line, so
      // text inside literals stays as written.
      StringTokenizer st = new StringTokenizer(sql, "\n", true);
      List<String> lines = new ArrayList<>();
      while (st.hasMoreTokens()) {
         String line = st.nextToken();
         // Only a token that is exactly "go", with no spaces, is dropped.
         if (!StringUtils.equalsIgnoreCase("go", line)) {
            lines.add(line);
         }
      }
      hasRs = stmt.execute(String.join("", lines));
      this.output = DbInfoUtil.getExecSucInfo(sql, -1, lang);
   }

   private void doDesc(String sql) throws Exception {
      sql = SqlStrUtil.removeEnd(sql, ';');
      String objName;
      // "describe" must be tested first because "desc" is its prefix: stripping "desc" from
      // "describe t" would leave "ribe t".
      if (StringUtils.startsWithIgnoreCase(sql, "describe")) {
         objName = StringUtils.removeStartIgnoreCase(sql, "describe");
      } else {
         objName = StringUtils.removeStartIgnoreCase(sql, "desc");
      }
      FindObjModel findObj = FindObjUtil.find(objName.trim(), conn);
      // The message is stored in output and no query runs, so hasRs is not set here.
      if (findObj == null) {
         this.output = "对象不存在";
      } else {
         if (findObj.getType() == FindObjType.TABLE || findObj.getType() == FindObjType.VIEW) {
            // Types are joined on both system_type_id and user_type_id so a column matches only
            // its own type row, not other user types sharing the system type.
            this.sql = String.format("SELECT c.column_id   as id,\n"
                  + "       c.name        as column_name,\n"
                  + "       c.max_length as length,\n"
                  + "       c.precision,\n"
                  + "       c.scale,\n"
                  + "       c.is_nullable as is_null_value,\n"
                  + "       t.name        as column_type\n"
                  + "FROM sys.columns c\n"
                  + "LEFT JOIN sys.objects o ON c.object_id = o.object_id\n"
                  + "LEFT JOIN sys.types t ON c.system_type_id = t.system_type_id AND c.user_type_id = t.user_type_id\n"
                  + "LEFT JOIN sys.schemas s ON s.schema_id = o.schema_id\n"
                  + "WHERE s.name = '%s'\n"
                  + "  AND o.name = '%s'\n"
                  + "ORDER BY c.column_id;", findObj.getSchema(), findObj.getName());
         } else if (findObj.getType() == FindObjType.FUNCTION || findObj.getType() == FindObjType.PROCEDURE) {
            // Parameters come back in declaration order.
            this.sql = String.format("SELECT PARAMETER_MODE ,PARAMETER_NAME,DATA_TYPE, is_result \n" +
                  "FROM information_schema.PARAMETERS \n" +
                  "WHERE SPECIFIC_SCHEMA = '%s' AND SPECIFIC_NAME = '%s' \n" +
                  "order by ordinal_position", findObj.getSchema(), findObj.getName());
         } else if (findObj.getType() == FindObjType.SEQUENCE) {
            // Sequences are matched by object id.
            this.sql = String.format("SELECT * FROM sys.sequences where object_id = %s", findObj.getId());
         } else if (findObj.getType() == FindObjType.TYPE) {
            // Types, synonyms and triggers are matched by name only, without a schema filter.
            this.sql = String.format("SELECT * FROM sys.types where name = '%s'", findObj.getName());
         } else if (findObj.getType() == FindObjType.RULE) {
            // Rules are the objects of type 'R' in the given schema, with their definition text
            // joined in.
            this.sql = String.format("select o.*, m.definition\n" +
                  "from sys.objects o\n" +
                  "left join sys.sql_modules m on o.object_id = m.object_id\n" +
                  "left join sys.schemas s on s.schema_id = o.schema_id\n" +
                  "where o.type = 'R' and s.name = '%s' and o.name = '%s'", findObj.getSchema(), findObj.getName());
         } else if (findObj.getType() == FindObjType.SYNONYM) {
            this.sql = String.format("SELECT * FROM sys.synonyms where name = '%s'", findObj.getName());
         } else if (findObj.getType() == FindObjType.TRIGGER) {
            this.sql = String.format("SELECT * FROM sys.triggers where name = '%s'", findObj.getName());
         } else {
            this.output = "对象无法描述";
            return;
         }
         // The rewritten this.sql is what runs, so runSql reads the catalog rows as the command's
         // result.
         hasRs = this.stmt.execute(this.sql);
      }
   }

   // Removes GO batch separators (any case): lines holding only "go", as SqlserverCmdTool ends a
   // batch, so a "go" inside a literal or a name is kept
   private void trimGoWord() {
      this.sql = this.sql.replaceAll("(?im)^[ \t]*go[ \t]*$", "");
   }
}
