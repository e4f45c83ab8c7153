/*
 * Space object at the top of the Foundry hierarchy; its fqn is verified against the space category
 * alone.
 */
package com.quabevel.pro.platform.foundry.core.model;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;

import lombok.Getter;

@Getter
public class FoundrySpace implements DbObject {

    private final DbObjectFqn fqn;

    public FoundrySpace(DbObjectFqn fqn) {
        this.fqn = verifySpaceFqn(fqn);
    }

    public static DbObjectFqn fqn(DbObjectName spaceName) {
        // Builds a one-component fqn from the space name; FoundryProject.fqn appends a project
        // component to such a name.
        return verifySpaceFqn(new DbObjectFqn(new FqnComponent(spaceName, FoundryEntityCategories.SPACES)));
    }

    private static DbObjectFqn verifySpaceFqn(DbObjectFqn fqn) {
        return fqn.verify(FoundryEntityCategories.SPACES);
    }
}
