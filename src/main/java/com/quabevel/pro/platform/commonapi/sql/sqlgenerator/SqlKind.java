/*
 * Purpose tag that the SELECT builders pass to column suppliers.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator;

/** What a generated statement is for; column suppliers may answer differently per kind. */
public enum SqlKind {
    SELECT_TO_EXECUTE
}
