/*
 * Handles PostgreSQL input. It adds $tag$ dollar quoting to the quote scan and classifies DO
 * blocks, COPY or \COPY, and \i file commands before the base types are tried. A "\i path" line is
 * a one-line type, so it finishes at once; isOutFile reports it and getOutFilePath extracts the
 * path. dollarTag keeps a dollar quote open across lines until the same tag reappears.
 */
package com.hh.frame.dbcmd.db;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbcmd.DbCmdType;
import com.hh.frame.test.TestUtil;

public class PgCmdTool extends AbsCmdTool {
    /**
     * Tag of the currently open dollar quote.
     */
    private String dollarTag = "";

    public PgCmdTool(JdbcBean jdbc) throws Exception {
        super(jdbc);
    }

    /**
     * Also recognizes PostgreSQL dollar quoting ($tag$ ... $tag$).
     */
    @Override
    protected void setQType(String line) {
        for (int i = 0; i < line.length(); i++) {
            if (qType == null) {
                if (line.charAt(i) == '$') {
                    // Characters up to the next "$" form the tag: "AS $fn$ BEGIN" gives "fn" and
                    // leaves i on the second "$", while "$$" gives an empty tag.
                    for (int j = i + 1; j < line.length(); j++) {
                        if (line.charAt(j) == '$') {
                            i = j;
                            qType = PkgQuoteType.PG_QUOTE;
                            break;
                        } else {
                            dollarTag += line.charAt(j);
                        }
                    }
                    // With no closing "$" on the line the tag is dropped, and the "$" is checked as a
                    // normal quote start.
                    if (qType != null) {
                        continue;
                    }
                    dollarTag = "";
                }
                qType = this.beginCmmnType(i, line);
            } else {
                if (qType == PkgQuoteType.PG_QUOTE) {
                    // With tag "fn", "$fn$" matches, and i += 3 leaves i on the closing "$".
                    if (line.regionMatches(true, i, '$' + dollarTag + '$', 0, dollarTag.length() + 2)) {
                        i += dollarTag.length() + 1;
                        qType = null;
                        dollarTag = "";
                    } else {
                        this.endCmmnType(i, line);
                    }
                } else {
                    this.endCmmnType(i, line);
                }
            }
        }
    }

    public DbCmdType toType() {
        // The semicolon is removed before matching, so "DO $$ ... $$;" still gives PG_DO.
        String line = SqlStrUtil.trimMultiLineCmtAtBegin(this.toString());
        line = SqlStrUtil.removeSemi(line);
        if (TestUtil.startWithAnyTokenIgnoreCase(line, new String[] { "DO" })) {
            return DbCmdType.PG_DO;
        }
        if (TestUtil.startWithAnyTokenIgnoreCase(line, new String[] { "COPY", "\\COPY" })) {
            return DbCmdType.PG_COPY;
        }
        if (TestUtil.startWithAnyTokenIgnoreCase(line, new String[] { "\\I" })) {
            return DbCmdType.PG_OUT_FILE;
        }
        return super.toType();
    }

    public PgCmdTool() {
    }

}
