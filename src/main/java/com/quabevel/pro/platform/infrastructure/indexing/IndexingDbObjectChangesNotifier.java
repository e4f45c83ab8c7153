/*
 * Turns what one connection's metadata readers report into index events. There are three kinds:
 * children read under a parent, objects read by FQN together with those not found, and refresh
 * requests. Each event is tagged with the connection context. Only objects whose category is
 * indexable are passed on, each with its FQN, its index category and the extra text the caller
 * computes.
 */
package com.quabevel.pro.platform.infrastructure.indexing;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.notify.DbObjectChangesNotifier;
import com.quabevel.pro.platform.api.notify.DbObjectIndexEvent;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.event.internal.PlatformEventSink;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Publishes the objects of indexable categories that the readers of one connection found, as
 * {@link DbObjectIndexEvent}s on the platform event sink.
 */
public class IndexingDbObjectChangesNotifier implements DbObjectChangesNotifier {
    private final ConnectionContext connectionContext;
    private final PlatformEventSink platformEventSink;

    public IndexingDbObjectChangesNotifier(ConnectionContext connectionContext, PlatformEventSink platformEventSink) {
        this.connectionContext = connectionContext;
        this.platformEventSink = platformEventSink;
    }

    @Override
    public void onChildrenRead(@Nullable DbObjectFqn parentFqn, EntityCategory category, List<? extends DbObject> children,
            Function<DbObject, String> extraText) {
        // For an indexable category the event is published even when no children came back.
        if (category.isIndexable()) {
            platformEventSink.publish(new DbObjectIndexEvent(DbObjectIndexEvent.Kind.CHILDREN_READ, connectionContext,
                    parentFqn, category, indexed(children, extraText), List.of()));
        }
    }

    @Override
    public void onObjectsRead(Collection<DbObjectFqn> fqns, List<? extends DbObject> objects,
            Function<DbObject, String> extraText) {
        // Requested FQNs without a returned object are reported missing only if their category is
        // indexable; an FQN with no category makes getCategoryOrThrow fail.
        Set<DbObjectFqn> found = objects.stream().map(DbObject::getFqn).collect(Collectors.toSet());
        var missing = fqns.stream()
                .filter(fqn -> !found.contains(fqn) && fqn.getCategoryOrThrow().isIndexable())
                .toList();
        var indexed = indexed(objects, extraText);
        // No event is published when nothing was indexed and nothing is missing.
        if (!indexed.isEmpty() || !missing.isEmpty()) {
            platformEventSink.publish(new DbObjectIndexEvent(DbObjectIndexEvent.Kind.OBJECTS_READ, connectionContext,
                    null, null, indexed, missing));
        }
    }

    @Override
    public void onIndexRefresh() {
        // Refresh carries no objects and is always published.
        platformEventSink.publish(new DbObjectIndexEvent(DbObjectIndexEvent.Kind.REFRESH, connectionContext,
                null, null, List.of(), List.of()));
    }

    private static List<DbObjectIndexEvent.IndexedObject> indexed(List<? extends DbObject> objects,
            Function<DbObject, String> extraText) {
        // An indexable category must have an index category, otherwise orElseThrow throws
        // NoSuchElementException; extraText runs once per kept object.
        return objects.stream()
                .filter(object -> object.getCategory().isIndexable())
                .map(object -> new DbObjectIndexEvent.IndexedObject(object.getFqn(),
                        object.getCategory().getIndexCategory().orElseThrow(), extraText.apply(object)))
                .toList();
    }
}
