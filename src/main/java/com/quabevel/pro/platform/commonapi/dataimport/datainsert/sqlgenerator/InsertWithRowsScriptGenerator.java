/*
 * Streams rows into batched INSERT text and hands each statement out as soon as it is finished.
 */
package com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/** Turns rows of text values into multi-row INSERT statements. */
public interface InsertWithRowsScriptGenerator {
    /**
     * Hands each statement to the consumer as soon as it is complete; a null value is NULL.
     * Statements are cut where the platform's size limit requires.
     */
    void generate(Iterator<? extends List<String>> rows, Consumer<String> statementConsumer);

    /**
     * Reports whether a statement of the given size, holding the given number of rows, is over the
     * platform's limit.
     */
    boolean isInsertExceedsQuerySizeLimit(int statementSize, int rowCount);
}
