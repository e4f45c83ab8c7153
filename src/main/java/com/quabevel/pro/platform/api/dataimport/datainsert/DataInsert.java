package com.quabevel.pro.platform.api.dataimport.datainsert;

import java.util.Iterator;
import java.util.List;

/** Imports rows of text into a table of a platform instance's database. */
public interface DataInsert {
    /**
     * Creates or reuses the table as the params say and inserts the rows, whose values follow the
     * params' schema; a null value is NULL. Returns the number of rows inserted.
     */
    long insert(DataInsertParams params, Iterator<? extends List<String>> rows);
}
