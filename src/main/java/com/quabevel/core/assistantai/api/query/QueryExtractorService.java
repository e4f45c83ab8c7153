/*
 * Finds the SQL statement at a cursor position within a code text.
 */
package com.quabevel.core.assistantai.api.query;

public interface QueryExtractorService {

    ExtractSqlQueryResponse extractQuery(String code, int cursorPosition);
}
