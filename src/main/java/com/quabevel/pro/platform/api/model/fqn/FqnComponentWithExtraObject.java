/*
 * A component carrying an extra object that takes part in equality together with the name and the
 * category.
 */
package com.quabevel.pro.platform.api.model.fqn;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A component whose name alone does not identify the object, for example a foreign key that is
 * told apart by the table it references.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class FqnComponentWithExtraObject extends FqnComponent {
    /**
     * Compared with equals, so FQNs match only when their extra objects are equal;
     * DbObjectFqn.getExtraObjectOrThrow returns this value.
     */
    private final Object extraObject;

    public FqnComponentWithExtraObject(DbObjectName objectName, EntityCategory category, Object extraObject) {
        super(objectName, category);
        this.extraObject = extraObject;
    }
}
