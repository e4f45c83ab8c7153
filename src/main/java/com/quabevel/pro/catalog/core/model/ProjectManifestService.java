/*
 * Parses manifest text with tomlj and builds the script API's ProjectManifest from its optional
 * dependencies and environment sections. Null text parses as empty, so a missing manifest gives
 * one with both sections null. Every check throws ValidationException with a message that names
 * the offending key, so callers get one error at a time and never a partial result.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.validation.ValidationException;
import com.quabevel.script.api.project.ProjectManifest;
import com.quabevel.script.api.project.ProjectManifest.DependenciesSection;
import com.quabevel.script.api.project.ProjectManifest.Dependency;
import com.quabevel.script.api.project.ProjectManifest.Environment;
import com.quabevel.script.api.project.ProjectManifest.EnvironmentsSection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.tomlj.Toml;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

/** Reads a project.toml and checks that its sections have the shape the catalog relies on. */
public class ProjectManifestService {
    private static final String DEPENDENCIES = "dependencies";
    private static final String ENVIRONMENT = "environment";
    private static final String DEFAULT = "default";

    public ProjectManifest readAndValidateManifestContent(@Nullable String content) {
        TomlParseResult toml = Toml.parse(content == null ? "" : content);
        if (toml.hasErrors()) {
            // Only the first parse error goes into the message.
            throw new ValidationException("project.toml is not valid TOML: " + toml.errors().get(0).getMessage());
        }
        return new ProjectManifest(dependencies(toml), environments(toml));
    }

    @Nullable
    private static DependenciesSection dependencies(TomlParseResult toml) {
        if (!toml.contains(DEPENDENCIES)) {
            return null;
        }
        // The key is known to exist here, so this only checks that it is a table; for example,
        // dependencies = 1 is refused.
        TomlTable table = table(toml, List.of(DEPENDENCIES), "[dependencies]");
        Map<String, Dependency> dependencies = new LinkedHashMap<>();
        // Each key is passed as a one-element path, so a quoted name that contains a dot is read
        // as one key and not as a nested path; LinkedHashMap keeps the keys in the order keySet
        // gives them.
        for (String name : table.keySet()) {
            // A bare string is a version: core = "1.0"
            if (table.isString(List.of(name))) {
                dependencies.put(name, new Dependency(table.getString(List.of(name)), null));
                continue;
            }
            TomlTable dependency = table(table, List.of(name), "dependency '%s'".formatted(name));
            String version = string(dependency, "version", name);
            String path = string(dependency, "path", name);
            // Either field may be missing but not both: { path = "../lib" } passes and {} fails.
            if (version == null && path == null) {
                throw new ValidationException("Dependency '%s' needs a version or a path".formatted(name));
            }
            dependencies.put(name, new Dependency(version, path));
        }
        return new DependenciesSection(dependencies);
    }

    @Nullable
    private static EnvironmentsSection environments(TomlParseResult toml) {
        if (!toml.contains(ENVIRONMENT)) {
            return null;
        }
        TomlTable table = table(toml, List.of(ENVIRONMENT), "[environment]");
        Map<String, Environment> environments = new LinkedHashMap<>();
        for (String key : table.keySet()) {
            // default holds the name of the default environment, not an environment table, so it
            // is read separately below.
            if (DEFAULT.equals(key)) {
                continue;
            }
            TomlTable environment = table(table, List.of(key), "environment '%s'".formatted(key));
            // The two-key path reads connection.name, so a dev table with connection.name = "pg"
            // gives connection pg, and no name or database unless those are set.
            String connection = environment.getString(List.of("connection", "name"));
            if (connection == null) {
                throw new ValidationException("Environment '%s' names no connection".formatted(key));
            }
            environments.put(key, new Environment(environment.getString(List.of("name")), connection,
                    environment.getString(List.of("connection", "overrides", "database"))));
        }
        // default is optional and may be null; it is not checked against the environment keys.
        return new EnvironmentsSection(table.getString(List.of(DEFAULT)), environments);
    }

    private static TomlTable table(TomlTable parent, List<String> key, String what) {
        if (!parent.isTable(key)) {
            throw new ValidationException("%s in project.toml must be a table".formatted(what));
        }
        return parent.getTable(key);
    }

    /**
     * Lets a key be absent, giving null, but refuses a value that is not a string, such as version
     * = 2.
     */
    @Nullable
    private static String string(TomlTable dependency, String key, String name) {
        if (dependency.contains(List.of(key)) && !dependency.isString(List.of(key))) {
            throw new ValidationException("The %s of dependency '%s' must be text".formatted(key, name));
        }
        return dependency.getString(List.of(key));
    }
}
