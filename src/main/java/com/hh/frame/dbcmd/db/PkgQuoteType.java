/*
 * Kinds of quote or comment a line scan can leave open.
 */
package com.hh.frame.dbcmd.db;

enum PkgQuoteType {
	S_QUOTE, D_QUOTE,MYSQL_QUOTE, MYSQL_CMT_STMT, ORA_QUOTE, PG_QUOTE, ORA_CMPX_OBJ, MULTI_CMT, LINE_CMT;
}
