/*
 * Turns an error message into a query offset. A subclass supplies the pattern and the number of
 * the group that holds the position. computePosition converts that number to a zero-based offset
 * in the query, and getErrorPosition adds the fixed offset and keeps the result inside the query.
 */
package com.quabevel.pro.platform.commonapi.query.error;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the error position from the database's message with a pattern; by default one group of the pattern is
 * the position, counted from {@link #correlationOffset()}.
 */
public abstract class AbstractPatternBasedSQLErrorAnalyzer implements SQLErrorAnalyzer {
    private final int positionOffset;

    /**
     * @param positionOffset added to every position found
     */
    protected AbstractPatternBasedSQLErrorAnalyzer(int positionOffset) {
        this.positionOffset = positionOffset;
    }

    protected abstract Pattern getErrorPositionPattern();

    protected abstract int getPositionGroupNumber();

    /**
     * The number the database counts positions from, for example 1 when its first character is 1.
     */
    protected int correlationOffset() {
        return 0;
    }

    protected int computePosition(Matcher m, String query, QueryShift shift) {
        // A message with 15 in the group, correlationOffset 1 and positionShift 4 gives 15 - 1 - 4
        // = 10. A group that is not a plain integer throws NumberFormatException.
        return Integer.parseInt(m.group(getPositionGroupNumber())) - correlationOffset() - shift.positionShift();
    }

    @Override
    public Optional<Integer> getErrorPosition(String errorMessage, String query, QueryShift shift) {
        if (errorMessage == null || query == null) {
            return Optional.empty();
        }
        Matcher matcher = getErrorPositionPattern().matcher(errorMessage);
        // Only the first match in the message is used.
        if (!matcher.find()) {
            return Optional.empty();
        }
        int position = computePosition(matcher, query, shift) + positionOffset;
        // Clamped to 0..query.length(): a shift larger than the reported position yields 0, and a
        // position past the end yields the length.
        return Optional.of(Math.clamp(position, 0, query.length()));
    }
}
