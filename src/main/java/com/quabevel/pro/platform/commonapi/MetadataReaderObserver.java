/*
 * Callbacks a metadata reader makes after each read: for single objects, for batches by FQN and
 * for all children of a category, plus a refresh once a batch of reads ends.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Told what a metadata reader read; each method returns the objects it was given.
 */
public interface MetadataReaderObserver {

    /**
     * Replaces how names are normalized when read objects are matched against requested FQNs.
     */
    void setNormalizerSupplier(Supplier<SqlIdentifierNormalizer> normalizerSupplier);

    /**
     * @param object null when the object no longer exists
     */
    <O extends DbObject> O onObjectRead(DbObjectFqn fqn, @Nullable O object);

    <O extends DbObject> List<O> onObjectsRead(Collection<DbObjectFqn> fqns, List<O> objects);

    <O extends DbObject> List<O> onObjectChildrenRead(@Nullable DbObjectFqn parentFqn, EntityCategory category,
                                                      List<O> objects);

    /**
     * Marks the end of a batch of reads.
     */
    void triggerIndexRefresh();
}
