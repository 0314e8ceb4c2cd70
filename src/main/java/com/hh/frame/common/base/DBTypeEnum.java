package com.hh.frame.common.base;

public enum DBTypeEnum {
    oracle, dm, mysql, pgsql, hhdb, sqlserver
}
