/*
 * Functional contract for running one query; the implementation chooses the checked exception type
 * E.
 */
package com.quabevel.pro.platform.commonapi.metadata;

import java.util.List;

/**
 * Runs a query that yields one result set and returns its rows, each as the list of its values.
 */
@FunctionalInterface
public interface QuerySingleResultRowsProvider<E extends Exception> {
    /**
     * Each inner list holds one row's values as strings.
     */
    List<List<String>> readSingleResultRows(String query, List<Class> columnTypes) throws E;
}
