/*
 * Declares the reading API of one connection: connect calls that scope a data provider, reads of
 * objects and components by FQN, batched reads grouped by reading context, and preparation for
 * script generation. The connect variants differ only in how failures are handled, and the default
 * methods derive the throwing variant from connectAndRead. Results can be put in tree order with
 * the shared comparator.
 */
package com.quabevel.pro.platform.api.infrastructure.reader;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.common.utils.ExceptionUtils;
import com.quabevel.pro.platform.api.infrastructure.GroupedFqnReader;
import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.DbObjectComparator;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqnResult;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Reads metadata of one connection. Reads run inside a connect call, which opens a data provider
 * for the duration of the callback; a connect call nested in another reuses the outer provider.
 */
public interface MetadataReader {
    <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(Function<M, T> reader);

    <M extends MetadataReader> void connectWithThrowingAnyExceptionAndRun(DbObjectFqn fqn, Consumer<M> runnable);

    /**
     * Connects for reading {@code fqn}; a failure to connect or to read is handed to
     * {@code connectionExceptionProcessor}, whose result is returned instead.
     */
    <T, M extends MetadataReader> T connectAndRead(DbObjectFqn fqn, Function<Exception, T> connectionExceptionProcessor,
            Function<M, T> reader);

    /**
     * Turns connectAndRead into a throwing variant: the exception processor rethrows every failure
     * as a runtime exception, so it never supplies a fallback value.
     */
    default <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(DbObjectFqn fqn, Function<M, T> reader) {
        return connectAndRead(fqn, e -> {
            throw ExceptionUtils.getRuntimeException(e);
        }, reader);
    }

    <R extends DbObjectFqnResult> List<R> groupByReadingContextAndRead(Collection<DbObjectFqn> fqns, GroupedFqnReader<R> reader);

    ConnectedProduct getConnectedProduct();

    SqlIdentifierNormalizer getSqlIdentifierNormalizerOrThrow();

    Optional<DbObject> readByFqn(DbObjectFqn fqn);

    List<DbObject> readByFqns(Collection<DbObjectFqn> fqns);

    void cacheComponentsBeforeGeneratingScript(List<ObjectWithSelectedComponents> objectsWithSelectedComponents,
            SqlKind sqlKind);

    /**
     * DbObjectWithColumns calls this with TABLE_COLUMNS to list all columns of an object when no
     * columns were picked.
     */
    List<ComponentDbObject> readComponentsByFqn(DbObjectFqn fqn, EntityCategory componentCategory);

    /**
     * Tells the index that a batch of reads is over, so the objects read so far become searchable.
     */
    void triggerIndexRefresh();

    /**
     * Returns a new unmodifiable list ordered by unquoted name, case-insensitively first and then
     * case-sensitively; the input list is left as it is.
     */
    default <O extends DbObject> List<O> sortDbObjects(List<O> objects) {
        return objects.stream().sorted(DbObjectComparator.DB_OBJECT_COMPARATOR).toList();
    }
}
