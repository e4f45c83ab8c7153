/*
 * Contract for script-related operations in the database browser: finding code positions for a
 * fully qualified name, generating a test-run script for a connection, deciding whether lineage
 * runtime configuration is required, and resolving project dependencies. It also declares two
 * records for lineage locations and dependency results.
 */
package com.quabevel.pro.dbbrowser.api;

import com.quabevel.pro.dbbrowser.api.representations.CodePosition;
import com.quabevel.pro.dbbrowser.api.representations.Fqn;
import com.quabevel.pro.dbbrowser.api.representations.ResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.Position;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public interface QuabevelScriptApplicationService {

    /**
     * An empty Optional means no position could be found for the given resource and name.
     */
    Optional<CodePosition> getCodePosition(String codeResourceId, ScriptResourceRepresentation scriptResource, Fqn fqn);

    String generateTestRun(List<String> testNames, final String connectionId);


    boolean isLineageRuntimeConfigMandatory(List<ResourceRepresentation> resources);


    /**
     * An empty Optional means the dependency project could not be resolved for the given project.
     */
    Optional<ProjectDependency> resolveDependency(String projectId, String dependencyProjectId);

    /**
     * Holds lineage hits both as point positions and as coordinate ranges.
     */
    record LineageLocation(List<Position> positions, List<Coordinates> ranges) {
    }

    /**
     * Represents a dependency's project and optional published project resources.
     */
    record ProjectDependency(ResourceRepresentation projectResource,
                             @Nullable ResourceRepresentation publishedProjectResource) {

    }


}
