/*
 * Keeps the objects found in memory, keyed by connection context and fqn, in a LinkedHashMap
 * guarded by this instance's monitor. apply adds or replaces the event's objects and drops stale
 * ones together with their subtrees. readAll takes a snapshot under the lock, groups column
 * entries under their parent objects, and emits one document per object in batches. Document ids
 * are name-based UUIDs built from user, connection and fqn, so reading the same object again
 * yields the same id. Hits are shaped by a shared PlatformDbObjectResultMapper.
 */
package com.quabevel.pro.platform.search.core;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.notify.DbObjectIndexEvent;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchScope;
import com.quabevel.pro.search.api.SearchableField;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;
import com.google.common.collect.Lists;

import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Feeds the database objects that connections' metadata readers found (as {@link DbObjectIndexEvent}s) into the
 * discovery index. It keeps them in memory, so they are searchable until the program stops; each user finds the
 * objects read through their own connections.
 */
@Singleton
public class PlatformDbObjectSearchProvider implements SearchProvider {

    public static final String PROVIDER_ID = "platform_db_object";

    /**
     * DESCRIPTION is given 0.75, while title and content use the constructor's default.
     */
    private static final List<SearchableField> SEARCH_FIELDS =
            List.of(new SearchableField(AbstractIndexDocument.TITLE),
                    new SearchableField(AbstractIndexDocument.CONTENT),
                    new SearchableField(AbstractIndexDocument.DESCRIPTION, 0.75F));

    private static final PlatformDbObjectResultMapper MAPPER = new PlatformDbObjectResultMapper();

    // Guarded by this.
    private final Map<Key, FoundObject> objects = new LinkedHashMap<>();

    @Override
    public List<SearchScope> scopes() {
        return List.of(SearchScope.DISCOVERY);
    }

    @Override
    public Class<PlatformDbObjectIndexDocument> getDocumentType() {
        return PlatformDbObjectIndexDocument.class;
    }

    @Override
    public List<SearchableField> getSearchFields() {
        return SEARCH_FIELDS;
    }

    @Override
    public boolean isFilteredByUser() {
        return true;
    }

    /** Takes in what a reader found: children of a kind not read again and missing objects go, with what is under them. */
    public synchronized void apply(final DbObjectIndexEvent event) {
        final ConnectionContext context = event.connectionContext();
        // The fqns named by the event, used to tell which existing children are still present.
        final Set<DbObjectFqn> found = event.objects().stream().map(DbObjectIndexEvent.IndexedObject::fqn)
                .collect(Collectors.toSet());
        // For CHILDREN_READ, same-context entries of this kind under the same parent that the
        // event no longer lists are removed with their subtrees. For example, if schema s held
        // tables t1 and t2 and the event lists only t1, then t2 and its columns go.
        if (event.kind() == DbObjectIndexEvent.Kind.CHILDREN_READ) {
            // The event's category must have an index category; otherwise orElseThrow raises
            // NoSuchElementException.
            final EntityCategory kind = event.category().getIndexCategory().orElseThrow();
            // A null parent stands for the top level and is compared as EMPTY_FQN.
            final DbObjectFqn parent = Objects.requireNonNullElse(event.parentFqn(), DbObjectFqn.EMPTY_FQN);
            // The fqns are collected into a list first because remove changes the map, which would
            // break the stream still iterating its values.
            objects.values().stream()
                    .filter(object -> object.context().equals(context) && object.kind() == kind
                            && !found.contains(object.fqn()) && parentOf(object.fqn()).equals(parent))
                    .map(FoundObject::fqn)
                    .toList()
                    .forEach(fqn -> remove(context, fqn));
        }
        // Objects reported missing are dropped along with everything under them.
        event.missingFqns().forEach(fqn -> remove(context, fqn));
        // One timestamp covers every object in the event. A put on an existing key replaces the
        // entry, and the LinkedHashMap keeps that key's original position.
        final Instant read = Instant.now();
        event.objects().forEach(object -> objects.put(new Key(context, object.fqn()),
                new FoundObject(context, object.fqn(), object.indexCategory(), object.extraText(), read)));
    }

    /** An object with columns is also found by their names and types. */
    @Override
    public void readAll(final int batchSize, final Consumer<Collection<AbstractIndexDocument>> handler) {
        // Copying under the lock lets documents be built outside it while apply keeps running.
        final List<FoundObject> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(objects.values());
        }
        // Columns are grouped by context and parent fqn, so each object finds its own columns
        // under its own key. Columns are still emitted as documents themselves too.
        final Map<Key, List<FoundObject>> columns = snapshot.stream()
                .filter(object -> object.kind() == EntityCategory.TABLE_COLUMNS)
                .collect(Collectors.groupingBy(object -> new Key(object.context(), parentOf(object.fqn()))));
        // Lists.partition makes consecutive batches, for example 250 objects with batchSize 100
        // give 100, 100 and 50. It rejects a batchSize below 1.
        Lists.partition(snapshot, batchSize).forEach(batch -> handler.accept(batch.stream()
                .map(object -> toDocument(object, columns.getOrDefault(new Key(object.context(), object.fqn()), List.of())))
                .collect(Collectors.toList())));
    }

    @Override
    public SearchResultEntryMapper resultEntryMapper(final SearchScope scope) {
        return MAPPER;
    }

    /**
     * Removes the fqn itself and every key whose components start with it, within one context
     * only. For example, removing db.s also removes db.s.t and db.s.t.c. It is called only from
     * apply, which holds the lock.
     */
    private void remove(final ConnectionContext context, final DbObjectFqn fqn) {
        final List<FqnComponent> removed = fqn.getComponents();
        objects.keySet().removeIf(key -> key.context().equals(context)
                && key.fqn().getComponents().size() >= removed.size()
                && key.fqn().getComponents().subList(0, removed.size()).equals(removed));
    }

    private static DbObjectFqn parentOf(final DbObjectFqn fqn) {
        // An empty fqn counts as its own parent, so getParentFqnOrThrow is never called on it.
        return fqn.isEmpty() ? fqn : fqn.getParentFqnOrThrow();
    }

    private static PlatformDbObjectIndexDocument toDocument(final FoundObject object, final List<FoundObject> columns) {
        final List<String> path = object.fqn().getComponents().stream().map(FqnComponent::getUnquotedName).toList();
        // The content is the object's extra text followed by one "name extra" line per column,
        // with blank lines dropped. For example, no extra text and columns id ("integer") and name
        // (null) give "id integer\nname".
        final String content = Stream.concat(Stream.of(Objects.toString(object.extraText(), "")),
                        columns.stream().map(column -> (column.fqn().getUnquotedNameOrThrow() + " "
                                + Objects.toString(column.extraText(), "")).strip()))
                .filter(text -> !text.isBlank())
                .collect(Collectors.joining("\n"));
        final ConnectionContext context = object.context();
        // Stable for the same object, so that a reread replaces the document.
        final String key = context.userId() + "/" + context.connectionId() + "/" + object.fqn().getComponents().stream()
                .map(component -> component.getCategory().getId() + ":" + component.getName())
                .collect(Collectors.joining("/"));
        // nameUUIDFromBytes turns equal keys into equal UUIDs. The title is the last path name,
        // which needs a non-empty path because getLast throws on an empty list; the description is
        // the path joined with dots.
        return new PlatformDbObjectIndexDocument(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString(),
                path.getLast(), content, String.join(".", path), object.read(), context.userId(), context.connectionId(),
                object.kind(), path);
    }

    /**
     * Map key for one object; equality comes from the context and fqn.
     */
    private record Key(ConnectionContext context, DbObjectFqn fqn) {
    }

    /**
     * One stored object with its kind, its optional extra text and the time it was read.
     */
    private record FoundObject(ConnectionContext context, DbObjectFqn fqn, EntityCategory kind,
                               @Nullable String extraText, Instant read) {
    }
}
