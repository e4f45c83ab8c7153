/*
 * Names the thing a package system is rooted at, as a scheme plus an id. The interface is sealed,
 * so switches over it in CatalogPackageSystem need no default branch.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.pro.dbbrowser.api.representations.ResourceRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * What a package system is rooted at: a script (with its text as the user sees it and as preprocessed), a
 * package (a catalog folder) or a project.
 */
public sealed interface ResourceDescriptor extends ResourceRepresentation {

    /**
     * text and preprocessed are left out of JSON, so a serialized script carries only its scheme
     * and id.
     */
    record Script(String scheme, String id, @JsonIgnore String text, @JsonIgnore String preprocessed)
            implements ResourceDescriptor {
    }

    @JsonTypeName("package")
    record Package(String scheme, String id) implements ResourceDescriptor {
    }

    @JsonTypeName("project")
    record Project(String scheme, String id) implements ResourceDescriptor {
    }
}
