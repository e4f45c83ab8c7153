/*
 * Finds the position of a SQL error in an error message by matching startLine and startColumn
 * fields, and hands the pattern, group and offset to the pattern-based base analyzer.
 */
package com.quabevel.pro.platform.foundry.core.query.error;

import com.quabevel.pro.platform.commonapi.query.error.AbstractPatternBasedSQLErrorAnalyzer;

import java.util.regex.Pattern;

public class FoundrySQLErrorAnalyzer extends AbstractPatternBasedSQLErrorAnalyzer {
    /**
     * DOTALL lets the lazy gap span line breaks between the two fields; the possessive digit
     * groups do not backtrack.
     */
    private static final Pattern ERROR_POSITION = Pattern.compile(
        "\"startLine\":\"(\\d++)\".*?\"startColumn\":\"(\\d++)\"", Pattern.DOTALL);
    /**
     * Group 2 is the startColumn digits, so the column, not the line, is the position reported.
     */
    private static final int COLUMN_GROUP_NUMBER = 2;
    private static final int CORRELATION_OFFSET = 1;

    public FoundrySQLErrorAnalyzer() {
        super(0);
    }

    @Override
    protected Pattern getErrorPositionPattern() {
        return ERROR_POSITION;
    }

    @Override
    protected int getPositionGroupNumber() {
        return COLUMN_GROUP_NUMBER;
    }

    @Override
    protected int correlationOffset() {
        return CORRELATION_OFFSET;
    }
}
