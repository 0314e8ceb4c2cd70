package com.hh.frame.dbcmd;

/**
 * 命令类型
 */
public enum DbCmdType {
    SQL, // INSERT UPDATE DELETE SELECT SET DESC....
    PROMPT, // SET PROMPT 更换显示提示符
    COMMENT,
    /**
     * PostgreSQL backslash commands other than copy, such as \l or \s.
     */
    PG_CMD, // 除了copy 命令 外的 如\l \s
    BLANK_LINE, // 空行
    FILE_CMD,
    /**
     * Keeps this spelling; renaming the constant breaks every switch and comparison that uses it.
     */
    CLAER, // 清屏命令
    MYSQL_DELIMETER, // MYSQL_DELIMETER 特别命令
    END_LINE,
    DESC,

    BEGIN,
    CALL,
    ORA_EXEC,
    ORA_VAR,
    ORA_PRINT,
    ORA_SET,
    ORA_SHOW,
    ORA_DEFINE,
    SQLSERVER_GO,
    PG_DO,
    PG_COPY,
    PG_OUT_FILE, // 文件导出
    MYSQL_CMT_STMT,

}
