/*
 * Wraps the list of databases so the answer is a single object.
 */
package com.quabevel.pro.queryhistory.api.representation;

import java.util.List;

public record QueryDatabaseResponseRepresentation(List<QueryDatabaseRepresentation> databases) {
}
