package com.quabevel.core.assistantai.api.query;

/** The statement under the cursor; null when the code holds none there. */
public record ExtractSqlQueryResponse(String query) {
}
