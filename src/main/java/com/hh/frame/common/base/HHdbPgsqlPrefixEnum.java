package com.hh.frame.common.base;

/**
 * Catalog prefix: hhdb names its catalogs hh_class, hh_catalog ..., PostgreSQL pg_class, pg_catalog ...
 */
public enum HHdbPgsqlPrefixEnum {
    hh, pg
}
