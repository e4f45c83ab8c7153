/*
 * Folder object whose fqn is passed through verify against the space, project and folder
 * categories before being stored; Lombok generates its getter.
 */
package com.quabevel.pro.platform.foundry.core.model;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;

import lombok.Getter;

@Getter
public class FoundryFolder implements DbObject {
    private final DbObjectFqn fqn;

    public FoundryFolder(DbObjectFqn fqn) {
        this.fqn = fqn.verify(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS,
                FoundryEntityCategories.FOLDERS);
    }
}
