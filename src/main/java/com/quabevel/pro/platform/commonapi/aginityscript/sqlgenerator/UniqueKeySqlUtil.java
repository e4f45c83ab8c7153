/*
 * Writes the equality join on the unique keys between target and source. Both key-matched DELETE
 * and UPDATE bases use it.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.List;

final class UniqueKeySqlUtil {
    private UniqueKeySqlUtil() {
    }

    static void appendKeyCondition(StringBuilder sb, SqlPathSource target, SqlPathSource source, List<String> uniqueKeys,
            SqlQuoter quoter) {
        sb.append("WHERE ");
        for (int i = 0; i < uniqueKeys.size(); i++) {
            // Names already quoted are kept as given. For keys id and region with paths t and s
            // this writes "WHERE t.id = s.id\n    AND t.region = s.region". An empty key list
            // leaves a bare "WHERE ".
            String column = quoter.quoteIdentifierIfNotQuoted(uniqueKeys.get(i));
            sb.append(i == 0 ? "" : "\n    AND ")
                    .append(target.getSqlPath()).append('.').append(column)
                    .append(" = ")
                    .append(source.getSqlPath()).append('.').append(column);
        }
    }
}
