/*
 * Builds project metadata from a manifest representation. The manifest content is parsed and
 * validated through the given ProjectManifestService. Each declared environment is then joined
 * with the database connection of the same name, looked up through the given client. Both services
 * are passed in on each call rather than held by the mapper.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation.Connection;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation.Environment;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation.Environments;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.script.api.project.ProjectManifest;

import jakarta.inject.Singleton;

import java.util.List;

@Singleton
public class ProjectManifestMapper {

    /** Reads the manifest's environments and finds each one's connection by name. */
    public ProjectMetadataRepresentation toMetadata(ProjectManifestRepresentation manifest,
                                                    ProjectManifestService manifestService,
                                                    DatabaseConnectionInfoClientService connections) {
        if (manifest == null) {
            return null;
        }
        // The content is parsed again on every call, and only its environments section is used.
        ProjectManifest.EnvironmentsSection section =
                manifestService.readAndValidateManifestContent(manifest.getContent()).environments();
        // A manifest without an environments section still yields metadata with its parent folder
        // id and null environments.
        if (section == null) {
            return new ProjectMetadataRepresentation(manifest.getParentFolderId(), null);
        }
        // One Environment per map entry, in the map's iteration order. Each holds the key, the
        // declared name and a Connection. The Connection carries the looked-up connection id, or
        // null when no connection has that name, plus the connection name and the database.
        List<Environment> environments = section.environments().entrySet().stream()
                .map(entry -> new Environment(entry.getKey(), entry.getValue().name(), new Connection(
                        connections.getEnvironmentConnectionByName(entry.getValue().connectionName())
                                .map(DatabaseConnectionInfoRepresentation::getId)
                                .orElse(null),
                        entry.getValue().connectionName(),
                        entry.getValue().database())))
                .toList();
        // The default environment is passed on as the section declares it.
        return new ProjectMetadataRepresentation(manifest.getParentFolderId(),
                new Environments(section.defaultEnvironment(), environments));
    }
}
