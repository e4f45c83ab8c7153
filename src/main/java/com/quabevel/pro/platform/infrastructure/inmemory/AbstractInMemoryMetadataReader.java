/*
 * Serves metadata reads from a mutable list of objects instead of a server. Subclasses filter that
 * list by category or parent FQN through the protected helpers. The connection methods run the
 * given reader directly on this instance, and identifier normalization is unavailable. Every
 * lookup is a linear scan over the list in insertion order.
 */
package com.quabevel.pro.platform.infrastructure.inmemory;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.api.infrastructure.GroupedFqnReader;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.infrastructure.reader.ObjectWithSelectedComponents;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqnResult;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A metadata reader over objects held in memory, for building trees and scripts without a server.
 * Children are the objects whose FQN extends the parent's by one component.
 */
public abstract class AbstractInMemoryMetadataReader implements MetadataReader {
    /**
     * Kept in insertion order; duplicates are allowed and every read scans it from the start.
     */
    private final List<DbObject> objects;

    protected AbstractInMemoryMetadataReader(DbObject... objects) {
        // Copied into a mutable list so add works; List.of throws NullPointerException for a null
        // object.
        this.objects = new ArrayList<>(List.of(objects));
    }

    public void add(DbObject object) {
        objects.add(object);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> getObjects(EntityCategory... categories) {
        // The cast is unchecked: T must match the classes of the chosen categories, or a
        // ClassCastException appears where the caller uses an element.
        return (List<T>) objects.stream().filter(object -> object.getCategory().is(categories)).toList();
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> getChildren(DbObjectFqn parentFqn, EntityCategory category) {
        // Only direct children match: those whose parent FQN equals parentFqn exactly.
        return (List<T>) objects.stream()
                .filter(object -> object.getCategory().is(category)
                        && object.getFqn().getParentFqnOrThrow().equals(parentFqn))
                .toList();
    }

    /**
     * Children per parent, in the order of the parents; parents without children get no entry.
     */
    protected <T> Map<DbObjectFqn, List<T>> getChildren(List<DbObjectFqn> parentFqns, EntityCategory category) {
        // One full scan per parent; the LinkedHashMap keeps the order of parentFqns.
        var childrenByParent = new LinkedHashMap<DbObjectFqn, List<T>>();
        for (DbObjectFqn parentFqn : parentFqns) {
            List<T> children = getChildren(parentFqn, category);
            if (!children.isEmpty()) {
                childrenByParent.put(parentFqn, children);
            }
        }
        return childrenByParent;
    }

    protected int getCategoryCount(DbObjectFqn parentFqn, EntityCategory category) {
        return getChildren(parentFqn, category).size();
    }

    protected Map<EntityCategory, Integer> getCount(DbObjectFqn parentFqn, EntityCategory[] categories) {
        // Unlike the grouped getChildren, a category with no children is kept here with a count of
        // 0, in the order of the array.
        var counts = new LinkedHashMap<EntityCategory, Integer>();
        for (EntityCategory category : categories) {
            counts.put(category, getCategoryCount(parentFqn, category));
        }
        return counts;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(Function<M, T> reader) {
        // There is no connection: the reader runs on this instance and its exceptions reach the
        // caller unchanged.
        return reader.apply((M) this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M extends MetadataReader> void connectWithThrowingAnyExceptionAndRun(DbObjectFqn fqn, Consumer<M> runnable) {
        // The FQN is not used; the consumer runs on this instance.
        runnable.accept((M) this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, M extends MetadataReader> T connectAndRead(DbObjectFqn fqn, Function<Exception, T> connectionExceptionProcessor,
            Function<M, T> reader) {
        // Any exception from the reader goes to the processor, whose result becomes the return
        // value.
        try {
            return reader.apply((M) this);
        } catch (Exception e) {
            return connectionExceptionProcessor.apply(e);
        }
    }

    @Override
    public <R extends DbObjectFqnResult> List<R> groupByReadingContextAndRead(Collection<DbObjectFqn> fqns,
            GroupedFqnReader<R> reader) {
        // All FQNs form a single group under the empty FQN, passed as one copied list.
        return reader.read(DbObjectFqn.EMPTY_FQN, List.copyOf(fqns));
    }

    @Override
    public ConnectedProduct getConnectedProduct() {
        return new ConnectedProduct("In-memory metadata", "");
    }

    @Override
    public SqlIdentifierNormalizer getSqlIdentifierNormalizerOrThrow() {
        // Always throws, so callers that need normalization cannot use this reader.
        throw new UnsupportedOperationException("An in-memory reader has no connection to normalize identifiers with");
    }

    @Override
    public Optional<DbObject> readByFqn(DbObjectFqn fqn) {
        // When several objects share an FQN, the first one stored wins.
        return objects.stream().filter(object -> object.getFqn().equals(fqn)).findFirst();
    }

    @Override
    public List<DbObject> readByFqns(Collection<DbObjectFqn> fqns) {
        // Results follow the stored order, not the order of fqns, and FQNs with no object are
        // simply absent.
        return objects.stream().filter(object -> fqns.contains(object.getFqn())).toList();
    }

    @Override
    public void cacheComponentsBeforeGeneratingScript(List<ObjectWithSelectedComponents> objectsWithSelectedComponents,
            SqlKind sqlKind) {
        // Everything is in memory already.
    }

    @Override
    public void triggerIndexRefresh() {
        // Nothing is indexed from memory.
    }
}
