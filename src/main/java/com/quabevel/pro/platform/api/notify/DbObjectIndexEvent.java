/*
 * Carries one report of a metadata read as an immutable record. The kind tells which fields
 * matter: parentFqn and category belong to children reads, objects lists what was found, and
 * missingFqns lists what was not.
 */
package com.quabevel.pro.platform.api.notify;

import com.quabevel.pro.event.api.LocalNotification;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What a connection's metadata readers found, published for the index of database objects. The
 * objects carry the category they are indexed as. It is dispatched at once on this node.
 */
public record DbObjectIndexEvent(Kind kind, ConnectionContext connectionContext, @Nullable DbObjectFqn parentFqn,
        @Nullable EntityCategory category, List<IndexedObject> objects, List<DbObjectFqn> missingFqns)
        implements LocalNotification {

    /**
     * Tells a receiver how to read the other fields of the record.
     */
    public enum Kind {
        /** {@code objects} are all children of {@code category} under {@code parentFqn}. */
        CHILDREN_READ,
        /** {@code objects} were read by FQN; {@code missingFqns} no longer exist. */
        OBJECTS_READ,
        /** The reads reported so far may be made searchable. */
        REFRESH
    }

    /**
     * One found object, given by its FQN, together with the text shown next to it.
     */
    public record IndexedObject(DbObjectFqn fqn, EntityCategory indexCategory, String extraText) {
    }
}
