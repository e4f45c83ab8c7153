/*
 * Bundles what one metadata read needs and derives SQL helpers from it: a quoter obtained from the
 * provider and an escaper for string literals.
 */
package com.quabevel.pro.platform.api.infrastructure;

import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;

import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * What one metadata read runs with: the connected data provider, the abort source of the caller and
 * the kind of call.
 */
@Getter
public class MetadataReaderContext {
    private final DataProvider provider;
    /**
     * May be null, so code that reads it must check before it uses it.
     */
    @Nullable
    private final AbortedSource abortedSource;
    private final MetadataReaderCall call;

    public MetadataReaderContext(DataProvider provider, @Nullable AbortedSource abortedSource, MetadataReaderCall call) {
        this.provider = provider;
        this.abortedSource = abortedSource;
        this.call = call;
    }

    /**
     * Delegates to the provider on every call instead of holding the quoter in this context.
     */
    public SqlQuoter getQuoter() {
        return provider.getOrCreateAndCacheSqlQuoter();
    }

    /**
     * Escapes a value for a single-quoted SQL string literal.
     */
    public UnaryOperator<String> getEscapeValue() {
        // Doubles each single quote, so it's becomes it''s; it adds no surrounding quotes and
        // fails on a null value.
        return value -> value.replace("'", "''");
    }
}
