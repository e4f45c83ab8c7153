/*
 * Platforms implement this to attach tag key-value pairs to a statement's text before it runs.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

import java.util.Map;

/** Marks a statement with the query tags of the block it runs for. */
public interface StatementQueryTagSqlGenerator {
    String tagStatement(String statement, Map<String, String> queryTags);
}
