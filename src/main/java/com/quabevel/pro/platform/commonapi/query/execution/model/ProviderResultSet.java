/*
 * Stores the columns and the rows and builds one lower-case label-to-index map that every row
 * shares. Rows can then be read by position or by label without repeating the lookup per row.
 */
package com.quabevel.pro.platform.commonapi.query.execution.model;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The rows of one result set; {@code limitReached} when rows were left unread because of the row limit.
 */
@Getter
public class ProviderResultSet {
    private final List<ProviderColumn> columns;
    private final List<ProviderResultRow> data;
    private final boolean limitReached;

    public ProviderResultSet(List<ProviderColumn> columns, List<List<Object>> rows, boolean limitReached) {
        this.columns = List.copyOf(columns);
        Map<String, Integer> indexByName = new HashMap<>();
        // Walking backwards lets the first of repeated labels win: for columns ID and id, "id"
        // maps to 0.
        for (int i = columns.size() - 1; i >= 0; i--) {
            indexByName.put(columns.get(i).getName().toLowerCase(), i);
        }
        this.data = rows.stream().map(values -> new ProviderResultRow(indexByName, values)).toList();
        this.limitReached = limitReached;
    }

    /**
     * One row; values may be null.
     */
    public static class ProviderResultRow {
        private final Map<String, Integer> indexByName;
        private final List<Object> values;

        ProviderResultRow(Map<String, Integer> indexByName, List<Object> values) {
            this.indexByName = indexByName;
            // An unmodifiable view, not a copy, so changes to the caller's list still show.
            this.values = Collections.unmodifiableList(values);
        }

        /**
         * The value of the first column with this label, ignoring case.
         */
        public Object getByName(String name) {
            Integer index = indexByName.get(name.toLowerCase());
            // An unknown label throws, so a null result always means a null value.
            if (index == null) {
                throw new QuabevelRuntimeException("The result has no column %s".formatted(name));
            }
            return values.get(index);
        }

        public Object getByIndex(int index) {
            // An index out of range throws IndexOutOfBoundsException from List.get.
            return values.get(index);
        }

        /**
         * The values as text, null staying null, for callers that read every column as text.
         */
        public List<String> getValues() {
            return values.stream().map(value -> value == null ? null : value.toString()).toList();
        }
    }
}
