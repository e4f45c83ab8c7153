/*
 * Value pair of a name and a category; equality covers both, so the same name under two categories
 * makes two different components.
 */
package com.quabevel.pro.platform.api.model.fqn;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * One level of a {@link DbObjectFqn}: an object name and the category of that object.
 */
@Getter
@EqualsAndHashCode
public class FqnComponent {
    private final DbObjectName objectName;
    private final EntityCategory category;

    public FqnComponent(DbObjectName objectName, EntityCategory category) {
        this.objectName = objectName;
        this.category = category;
    }

    /**
     * The name as it is written in SQL, quoted where needed.
     */
    public String getName() {
        return objectName.getName();
    }

    public String getUnquotedName() {
        return objectName.getUnquotedName();
    }

    @Override
    public String toString() {
        // Prints only the SQL name and leaves out the category, so components that differ only in
        // category print alike.
        return getName();
    }
}
