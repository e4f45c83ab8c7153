/*
 * Project object whose fqn is verified against the space and project categories. The static fqn
 * helper builds such a name from a space fqn and runs the same check.
 */
package com.quabevel.pro.platform.foundry.core.model;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;

import lombok.Getter;

@Getter
public class FoundryProject implements DbObject {

    private final DbObjectFqn fqn;

    public FoundryProject(DbObjectFqn fqn) {
        this.fqn = verifyProjectFqn(fqn);
    }

    public static DbObjectFqn fqn(DbObjectFqn spaceFqn, DbObjectName projectName) {
        // For example, a one-component space fqn plus projectName gives a two-component
        // space/project fqn, which verifyProjectFqn then checks.
        return verifyProjectFqn(spaceFqn.append(new FqnComponent(projectName, FoundryEntityCategories.PROJECTS)));
    }

    private static DbObjectFqn verifyProjectFqn(DbObjectFqn fqn) {
        return fqn.verify(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS);
    }
}
