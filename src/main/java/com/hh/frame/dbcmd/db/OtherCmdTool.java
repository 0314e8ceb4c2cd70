/*
 * Behaves exactly as OraCmdTool; both constructors pass straight through.
 */
package com.hh.frame.dbcmd.db;

import com.hh.frame.common.base.JdbcBean;

public class OtherCmdTool extends OraCmdTool {
	
	public OtherCmdTool() {
		
	}
	
	public OtherCmdTool(JdbcBean jdbc) throws Exception {
		super(jdbc);
		
	}
	
	
}
