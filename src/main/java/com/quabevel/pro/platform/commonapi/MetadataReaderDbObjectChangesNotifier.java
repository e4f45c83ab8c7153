/*
 * Adapts the observer callbacks of metadata readers to a DbObjectChangesNotifier and attaches the
 * same extra-text function to every report. Single reads become one-element batches, while child
 * reads and refreshes pass straight through. Every callback returns its input, so readers can wrap
 * their results in it. The normalizer supplier may be replaced after construction and is consulted
 * on each batch read.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.notify.DbObjectChangesNotifier;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Passes what a metadata reader read on to the changes notifier (the object index), with the tree's extra text
 * of each object. Objects read by FQN are matched to the FQNs by normalized name, so a name spelled with other
 * quotes or case is not reported as missing.
 */
public class MetadataReaderDbObjectChangesNotifier implements MetadataReaderObserver {
    private final DbObjectChangesNotifier notifier;
    private final Function<DbObject, String> extraText;
    private final MetadataReaderMode mode;
    /**
     * Identity until setNormalizerSupplier is called, so until then names compare exactly as
     * spelled.
     */
    private Supplier<SqlIdentifierNormalizer> normalizerSupplier = () -> name -> name;

    public MetadataReaderDbObjectChangesNotifier(DbObjectChangesNotifier notifier,
                                                 Function<DbObject, String> extraText, MetadataReaderMode mode) {
        this.notifier = notifier;
        this.extraText = extraText;
        this.mode = mode;
    }

    @Override
    public void setNormalizerSupplier(Supplier<SqlIdentifierNormalizer> normalizerSupplier) {
        this.normalizerSupplier = normalizerSupplier;
    }

    @Override
    public <O extends DbObject> O onObjectRead(DbObjectFqn fqn, @Nullable O object) {
        // A null object becomes an empty list, so the notifier sees the FQN without an object,
        // which its contract treats as gone.
        notifier.onObjectsRead(List.of(fqn), object == null ? List.of() : List.of(object), extraText);
        return object;
    }

    @Override
    public <O extends DbObject> List<O> onObjectsRead(Collection<DbObjectFqn> fqns, List<O> objects) {
        // Fetched once per call, so one batch always uses one normalizer.
        var normalizer = normalizerSupplier.get();
        var foundNames = objects.stream().map(object -> normalizer.apply(object.getName())).toList();
        // FQNs whose object was found under another spelling are not reported as missing.
        var requested = fqns.stream()
                .filter(fqn -> objects.stream().anyMatch(object -> object.getFqn().equals(fqn))
                        || !foundNames.contains(normalizer.apply(fqn.getNameOrThrow())))
                .toList();
        // An FQN is kept when an object has exactly that FQN, or when no found object's normalized
        // name equals its normalized name. For example, a requested ORDERS with an object orders
        // under another FQN is dropped when the normalizer maps both alike. Matching is by name
        // alone, not by parent.
        notifier.onObjectsRead(requested, objects, extraText);
        return objects;
    }

    @Override
    public <O extends DbObject> List<O> onObjectChildrenRead(@Nullable DbObjectFqn parentFqn, EntityCategory category,
                                                             List<O> objects) {
        notifier.onChildrenRead(parentFqn, category, objects, extraText);
        return objects;
    }

    @Override
    public void triggerIndexRefresh() {
        notifier.onIndexRefresh();
    }

    /**
     * Not part of the observer interface and not read by the other methods here.
     */
    public MetadataReaderMode getMode() {
        return mode;
    }
}
