/*
 * Gives an object's SQL-qualified path and its qualifying prefix, used wherever SQL has to name
 * the object.
 */
package com.quabevel.pro.platform.commonapi.sql;

/**
 * An object as SQL names it: its full path (for example {@code db.table}) and the part before its name.
 */
public interface SqlPathSource {

    String getSqlPath();

    /**
     * The qualifying path without the name, blank for an unqualified object.
     */
    String getSqlPrefix();
}
