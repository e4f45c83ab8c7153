/*
 * Builds the shared pieces of a key-matched DELETE for platform subclasses. appendDeleteFrom
 * writes the target clause, and appendWhere writes the key join to the source plus an optional
 * test on changed columns. Both append to a caller's StringBuilder, so a subclass chooses the
 * order and what goes between the two calls. The key list and the change-column list are copied at
 * construction, and names are quoted only when they are written out.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.List;

/**
 * Base of the platforms' DELETE ... WHERE EXISTS (source row with the same key). With
 * {@code deleteIfDifferent} columns only rows that differ in one of them are deleted.
 */
public abstract class BaseDeleteUsingUniqueKeysSqlGenerator implements DeleteUsingUniqueKeysSqlGenerator {
    protected final SqlPathSource target;
    protected final SqlPathSource source;
    protected final List<String> uniqueKeys;
    protected final List<String> deleteIfDifferent;
    protected final SqlQuoter quoter;

    protected BaseDeleteUsingUniqueKeysSqlGenerator(SqlPathSource target, SqlPathSource source, List<String> uniqueKeys,
            List<String> deleteIfDifferent, SqlQuoter quoter) {
        this.target = target;
        this.source = source;
        // List.copyOf takes a snapshot and throws NullPointerException for a null list or a null
        // entry. A null deleteIfDifferent is instead taken to mean no change columns.
        this.uniqueKeys = List.copyOf(uniqueKeys);
        this.deleteIfDifferent = deleteIfDifferent == null ? List.of() : List.copyOf(deleteIfDifferent);
        this.quoter = quoter;
    }

    protected void appendDeleteFrom(StringBuilder sb) {
        // Ends with a line break so the next clause starts on its own line.
        sb.append("DELETE FROM ").append(target.getSqlPath()).append('\n');
    }

    /** "WHERE t.k = s.k AND ..." without a line break at the end. */
    protected void appendWhere(StringBuilder sb) {
        UniqueKeySqlUtil.appendKeyCondition(sb, target, source, uniqueKeys, quoter);
        if (!deleteIfDifferent.isEmpty()) {
            sb.append("\n    AND (");
            for (int i = 0; i < deleteIfDifferent.size(); i++) {
                // With columns a and b, target t and source s, this yields "(t.a <> s.a OR (t.a IS
                // NULL AND s.a IS NOT NULL) OR (t.a IS NOT NULL AND s.a IS NULL)" and then "OR t.b
                // <> s.b ...)". The NULL terms are there because <> is not true when either side
                // is NULL.
                String column = quoter.quoteIdentifierIfNotQuoted(deleteIfDifferent.get(i));
                String t = target.getSqlPath() + "." + column;
                String s = source.getSqlPath() + "." + column;
                sb.append(i == 0 ? "" : "\n        OR ")
                        .append("%1$s <> %2$s OR (%1$s IS NULL AND %2$s IS NOT NULL) OR (%1$s IS NOT NULL AND %2$s IS NULL)"
                                .formatted(t, s));
            }
            sb.append(')');
        }
    }
}
