/*
 * Scopes a data provider to a connect call. The outermost call creates one from the platform
 * instance with the overrides computed for its FQN, stores it in a field while the read function
 * runs, and clears the field afterwards; nested calls reuse the stored provider. Readers fetch the
 * provider with getCurrentDataProvider, which fails outside a connect call. The grouped read
 * builds on this by opening one connection per connection key and reading every query-context
 * group inside it.
 */
package com.quabevel.pro.platform.api.infrastructure.reader;

import com.quabevel.pro.common.utils.ExceptionUtils;
import com.quabevel.pro.platform.api.infrastructure.GroupedFqnReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqnResult;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds the data provider a metadata reader reads through while one of its connect calls runs.
 */
public class MetadataReaderDataProviderContainer {
    private final AbstractPlatformInstance platformInstance;
    // Connection overrides for reading an FQN, for example the database or project it is in.
    private final Function<DbObjectFqn, Map<String, Object>> overridesProvider;
    private final MetadataReader reader;
    /**
     * Non-null only while the read function of an outermost connect call runs.
     */
    private DataProvider currentDataProvider;

    public MetadataReaderDataProviderContainer(AbstractPlatformInstance platformInstance,
            Function<DbObjectFqn, Map<String, Object>> overridesProvider, MetadataReader reader) {
        this.platformInstance = platformInstance;
        this.overridesProvider = overridesProvider;
        this.reader = reader;
    }

    public DataProvider getCurrentDataProvider() {
        // Null means that no connect call is active, so there is no connection to read through.
        if (currentDataProvider == null) {
            throw new IllegalStateException("The metadata reader is used outside a connect call");
        }
        return currentDataProvider;
    }

    public <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(Function<M, T> readFunction) {
        // Uses the empty FQN, so the overrides are computed for no particular object.
        return connectAndRead(DbObjectFqn.EMPTY_FQN, MetadataReaderDataProviderContainer::rethrow, readFunction);
    }

    public <M extends MetadataReader> void connectWithThrowingAnyExceptionAndRun(DbObjectFqn fqn, Consumer<M> runnable) {
        // Wraps the consumer in a function returning null, so it shares the scoping and rethrowing
        // of connectAndRead.
        connectAndRead(fqn, MetadataReaderDataProviderContainer::rethrow, (M r) -> {
            runnable.accept(r);
            return null;
        });
    }

    /**
     * The cast of the reader to M is unchecked; callers choose M to match the reader's actual
     * type.
     */
    @SuppressWarnings("unchecked")
    public <T, M extends MetadataReader> T connectAndRead(DbObjectFqn fqn, Function<Exception, T> exceptionProcessor,
            Function<M, T> readFunction) {
        // Nested call: the outer provider stays open and current, so this call's fqn and its
        // overrides are ignored and no new connection is made.
        if (currentDataProvider != null) {
            try {
                return readFunction.apply((M) reader);
            } catch (Exception e) {
                // A failure of the nested read goes to this call's processor, and the outer
                // provider stays set.
                return exceptionProcessor.apply(e);
            }
        }
        // Try-with-resources closes the provider once the read returns or throws; the creation
        // options ask for cached connections.
        try (DataProvider dataProvider = platformInstance.createDataProvider(overridesProvider.apply(fqn),
                DataProviderCreationOptions.USE_CACHED_CONNECTIONS)) {
            currentDataProvider = dataProvider;
            try {
                return readFunction.apply((M) reader);
            } finally {
                // Cleared before the processor runs, so it may connect again.
                currentDataProvider = null;
            }
        } catch (Exception e) {
            // Catches failures to create or close the provider as well as failures of the read; by
            // this point the field is already null again.
            return exceptionProcessor.apply(e);
        }
    }

    /**
     * Groups the FQNs by connection, reads each group in one connection, and within it calls the
     * grouped reader once per query context.
     */
    public <R extends DbObjectFqnResult> List<R> groupByConnectionAndQueryContextAndRead(Collection<DbObjectFqn> fqns,
            GroupedFqnReader<R> groupedReader, Function<DbObjectFqn, DbObjectFqn> connectionKey,
            Function<DbObjectFqn, DbObjectFqn> queryContextKey) {
        // For example, tables a1 and a2 of database A and b1 of database B, keyed by database,
        // give two connections: A reads [a1, a2] and B reads [b1], and the results follow the
        // order in which keys first appear.
        var results = new ArrayList<R>();
        group(fqns, connectionKey).forEach((connectionFqn, connectionFqns) ->
                results.addAll(connectAndRead(connectionFqn, MetadataReaderDataProviderContainer::rethrow, r -> {
                    var connectionResults = new ArrayList<R>();
                    // Runs inside the open connection, so groupedReader can use
                    // getCurrentDataProvider.
                    group(connectionFqns, queryContextKey).forEach((contextFqn, contextFqns) ->
                            connectionResults.addAll(groupedReader.read(contextFqn, contextFqns)));
                    return connectionResults;
                })));
        return results;
    }

    private static Map<DbObjectFqn, List<DbObjectFqn>> group(Collection<DbObjectFqn> fqns,
            Function<DbObjectFqn, DbObjectFqn> key) {
        // LinkedHashMap keeps groups in the order their keys first occur, and each list keeps
        // input order; an empty input gives no groups and opens no connection.
        return fqns.stream().collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * The generic return type lets it serve as a Function<Exception, T> for any T; it always
     * throws.
     */
    private static <T> T rethrow(Exception e) {
        throw ExceptionUtils.getRuntimeException(e);
    }
}
