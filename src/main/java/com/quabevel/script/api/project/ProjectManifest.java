/*
 * Plain records mirroring project.toml: two top-level sections, dependencies by name, and
 * environments by key. They carry no checks, so every rule about what a section must contain is up
 * to whoever reads them.
 */
package com.quabevel.script.api.project;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * What a project.toml declares: its dependencies ([dependencies]: a name per package with a
 * version of the project hub or a catalog path) and its environments ([environment.key]: a name
 * and the connection to run on). A section the file lacks is null.
 */
public record ProjectManifest(@Nullable DependenciesSection dependencies, @Nullable EnvironmentsSection environments) {

    public record DependenciesSection(Map<String, Dependency> dependencies) {
    }

    /**
     * Both fields are nullable and nothing here stops both being set or both missing.
     */
    public record Dependency(@Nullable String version, @Nullable String path) {
    }

    /** The environments by key; defaultEnvironment is the key of [environment].default. */
    public record EnvironmentsSection(@Nullable String defaultEnvironment, Map<String, Environment> environments) {
    }

    /** database overrides the connection's database when set. */
    public record Environment(String name, String connectionName, @Nullable String database) {
    }
}
