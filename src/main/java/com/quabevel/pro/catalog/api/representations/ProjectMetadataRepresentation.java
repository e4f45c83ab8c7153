/*
 * Immutable records nesting project, environments, environment and connection. Changes go through
 * the with-methods, which build new records and keep every other component; for example,
 * withEnvironments(null) drops the environments but keeps projectId.
 */
package com.quabevel.pro.catalog.api.representations;

import java.util.List;

import javax.annotation.Nullable;

/** What a project declares in its project.toml; environments is null when it declares none. */
public record ProjectMetadataRepresentation(String projectId, @Nullable Environments environments) {

    public ProjectMetadataRepresentation withEnvironments(@Nullable Environments replacement) {
        return new ProjectMetadataRepresentation(projectId, replacement);
    }

    /** The project's environments; defaultEnvironment is the key of the one used unless another is chosen. */
    public record Environments(@Nullable String defaultEnvironment, List<Environment> environments) {

        /**
         * Swaps the list only; defaultEnvironment stays, even if no environment in the new list
         * has that key.
         */
        public Environments withEnvironments(List<Environment> replacement) {
            return new Environments(defaultEnvironment, replacement);
        }
    }

    public record Environment(String key, String name, Connection connection) {
    }

    /** The connection an environment runs on; id is null when no connection of that name exists. */
    public record Connection(@Nullable String id, String name, @Nullable String database) {
    }
}
