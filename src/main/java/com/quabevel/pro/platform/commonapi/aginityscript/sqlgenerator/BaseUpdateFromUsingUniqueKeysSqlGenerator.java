/*
 * Holds the target, the source, the unique keys and the quoter for a key-matched UPDATE. The SET
 * clause is left to platform subclasses, and the shared WHERE is written through UniqueKeySqlUtil.
 * Subclasses put the whole statement together in generateUpdate by appending clauses to one
 * StringBuilder.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.List;

/** Base of the platforms' UPDATE of target rows from the source rows with the same unique key. */
public abstract class BaseUpdateFromUsingUniqueKeysSqlGenerator implements UpdateFromUsingUniqueKeysSqlGenerator {
    private final SqlPathSource target;
    private final SqlPathSource source;
    private final List<String> uniqueKeys;
    private final SqlQuoter quoter;

    protected BaseUpdateFromUsingUniqueKeysSqlGenerator(SqlPathSource target, SqlPathSource source,
            List<String> setColumns, List<String> uniqueKeys, SqlQuoter quoter) {
        this.target = target;
        this.source = source;
        // A snapshot of the keys; a null list or a null key fails here with NullPointerException.
        this.uniqueKeys = List.copyOf(uniqueKeys);
        this.quoter = quoter;
    }

    /**
     * Writes the SET clause; the platform subclass decides its form and which columns it reads.
     */
    protected abstract void appendSet(StringBuilder sb);

    /** "WHERE t.k = s.k AND ..." without a line break at the end. */
    protected void appendWhere(StringBuilder sb) {
        UniqueKeySqlUtil.appendKeyCondition(sb, target, source, uniqueKeys, quoter);
    }
}
