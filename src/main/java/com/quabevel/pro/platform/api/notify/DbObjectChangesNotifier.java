package com.quabevel.pro.platform.api.notify;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Receives what metadata readers found, so that an index of database objects can follow the
 * database. {@code extraText} gives the text shown next to an object, for example a column's type.
 */
public interface DbObjectChangesNotifier {
    /**
     * All children of {@code category} under {@code parentFqn} (null for top-level objects) were
     * read; objects of that category not among them no longer exist.
     */
    void onChildrenRead(@Nullable DbObjectFqn parentFqn, EntityCategory category, List<? extends DbObject> children,
            Function<DbObject, String> extraText);

    /**
     * Objects were read by FQN; a requested FQN without an object no longer exists.
     */
    void onObjectsRead(Collection<DbObjectFqn> fqns, List<? extends DbObject> objects, Function<DbObject, String> extraText);

    /**
     * A batch of reads is over, so what was reported may be made searchable.
     */
    void onIndexRefresh();
}
