/*
 * Holds one of two outcomes and is made only through the two factories.
 */
package com.quabevel.pro.platform.commonapi.query.execution.model;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * What one statement returned: a result set, or the count of rows it changed.
 */
public class ProviderBaseResult {
    @Nullable
    private final ProviderResultSet resultSet;
    private final int affectedRowCount;

    private ProviderBaseResult(@Nullable ProviderResultSet resultSet, int affectedRowCount) {
        this.resultSet = resultSet;
        this.affectedRowCount = affectedRowCount;
    }

    public static ProviderBaseResult ofResultSet(ProviderResultSet resultSet) {
        // A result set carries count 0, so a count of 0 doesn't tell the two kinds apart; check
        // getResultSet instead.
        return new ProviderBaseResult(resultSet, 0);
    }

    public static ProviderBaseResult ofAffectedRowCount(int affectedRowCount) {
        // getResultSet is empty for these.
        return new ProviderBaseResult(null, affectedRowCount);
    }

    public Optional<ProviderResultSet> getResultSet() {
        return Optional.ofNullable(resultSet);
    }

    public int getAffectedRowCount() {
        return affectedRowCount;
    }
}
