package com.quabevel.script.api.project;

import java.util.List;
import java.util.Optional;

import org.tomlj.MutableTomlTable;
import org.tomlj.Toml;
import org.tomlj.TomlInvalidTypeException;
import org.tomlj.TomlKeyAlreadySetException;
import org.tomlj.TomlParseError;
import org.tomlj.TomlParseOptions;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlVersion;
import org.tomlj.TomlWriteOptions;

/**
 * Edits a project manifest.
 * <p>
 * Editing is done at the TOML tree ({@link MutableTomlTable}), never with textual matching. Anything the editor will not handle fails the edit rather
 * than rewriting it. Every edit is verified by a reparse before it is returned, and an edit that the reparse refuses is refused back to the user.
 * <p>
 * Scope:
 * <ul>
 *     <li>one {@code environment.<key>} table (optional) and one {@code semantic.<key>} table (mandatory) per edit;</li>
 *     <li>an optional change of the {@code semantic.default}/ {@code environment.default} key.</li>
 * </ul>
 */
public final class ManifestEditor {
    /**
     * A section's default is stored under this key beside its entry tables, so it can never be
     * used as a layer or environment key.
     */
    private static final String RESERVED = "default";
    private static final String ENVIRONMENT = "environment";
    private static final String SEMANTIC = "semantic";
    /**
     * Edits are parsed and written with this one version.
     */
    private static final TomlVersion VERSION = TomlVersion.V1_0_0;

    /**
     * A layer to scaffold.
     *
     * @param key            The layer key, a single bare TOML key chosen by (and validated by) the caller.
     * @param name           The layer name.
     * @param path           The layer directory, relative to the project and already normalized by the caller.
     * @param environmentKey The key of the environment table the layer points at.
     */
    public record LayerSpec(String key, String name, String path, String environmentKey) {
    }

    /**
     * A new environment to scaffold next to its layer.
     *
     * @param key            The environment key, a single bare TOML key chosen by the caller.
     * @param name           The environment name.
     * @param connectionName The name of the connection.
     * @param database       Optional connection override database, {@code null} when absent.
     */
    public record EnvironmentSpec(String key, String name, String connectionName, String database) {
        /**
         * Builds an environment with no connection override database. No overrides table is
         * written and verify checks none.
         */
        public EnvironmentSpec(String key, String name, String connectionName) {
            this(key, name, connectionName, null);
        }
    }

    /**
     * @param content The manifest after the edit, exactly {@code manifest} when nothing had to change.
     * @param changed {@code false} only when the requested pair already held exactly.
     */
    public record Edit(String content, boolean changed) {
    }

    /**
     * Every structured refusal of the editor carries one of these and says what the user should do instead.
     */
    public static final class ManifestEditException extends IllegalArgumentException {
        public ManifestEditException(String message) {
            super(message);
        }

        public ManifestEditException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Static helpers only.
     */
    private ManifestEditor() {
    }

    /**
     * Adds {@code layer} to the manifest. The layer table is written as the plain three keys {@code name}, {@code path} and {@code environment}. The
     * environment is then the one the layer already points at (when it exists) or the {@code newEnvironment} that scaffolds it.
     * {@code setDefaultLayer}/{@code setDefaultEnvironment} make the target the {@code default} of its section; a section introduced by this edit always
     * gets its new entry as the default.
     * <p>
     * The edit leaves the manifest unchanged when it already carries an identical layer table, the environment is reused and no default has to change. A
     * layer with different settings, a new environment whose key already exists, or a reused environment that does not exist are all refused.
     *
     * @throws ManifestEditException when the manifest cannot be edited automatically or the requested pair is already present in another shape. The manifest
     *                               is never written unverified.
     */
    public static Edit configure(String manifest, LayerSpec layer, EnvironmentSpec newEnvironment, boolean setDefaultLayer, boolean setDefaultEnvironment) {
        // Reserved keys are refused before parsing, so even an invalid manifest reports this
        // first.
        rejectReserved(layer.key);
        rejectReserved(layer.environmentKey);
        // newEnvironment is null when the layer reuses an existing environment.
        if (newEnvironment != null) {
            rejectReserved(newEnvironment.key);
        }
        TomlParseResult doc = parse(manifest, TomlParseOptions.defaults().withVersion(VERSION));
        try {
            return apply(manifest, doc, layer, newEnvironment, setDefaultLayer, setDefaultEnvironment);
        } catch (TomlInvalidTypeException | TomlKeyAlreadySetException e) {
            throw invalid("project.toml cannot be edited automatically (%s); edit it by hand".formatted(e.getMessage()), e);
        }
    }

    /**
     * @return {@code true} when {@code manifest} already declares a {@code semantic.<key>} table.
     * @throws ManifestEditException when the manifest is not valid TOML.
     */
    public static boolean hasLayer(String manifest, String key) {
        return parse(manifest, TomlParseOptions.sourceless()).isTable(List.of(SEMANTIC, key));
    }

    /**
     * @return {@code true} when {@code manifest} already declares an {@code environment.<key>} table.
     */
    public static boolean hasEnvironment(String manifest, String key) {
        // As in hasLayer, invalid TOML throws ManifestEditException instead of returning false.
        return parse(manifest, TomlParseOptions.sourceless()).isTable(List.of(ENVIRONMENT, key));
    }

    /**
     * @return The name of the connection the {@code environment.<key>} table declares, empty when the environment or the connection is missing.
     */
    public static Optional<String> environmentConnectionName(String manifest, String key) {
        return Optional.ofNullable(parse(manifest, TomlParseOptions.sourceless()).getString(List.of(ENVIRONMENT, key, "connection", "name")));
    }

    private static Edit apply(String manifest, TomlParseResult doc, LayerSpec layer, EnvironmentSpec newEnvironment, boolean setDefaultLayer,
            boolean setDefaultEnvironment) {
        // Becomes true only when the tree actually changed. An unchanged run returns the input
        // text untouched.
        boolean changed = false;
        String expectedLayerDefault = null;
        String expectedEnvironmentDefault = null;
        String envKey = layer.environmentKey;
        // Read before anything is added, so it reflects the manifest as given.
        boolean envExists = doc.isTable(List.of(ENVIRONMENT, envKey));
        if (newEnvironment != null) {
            // The new environment must be the one the layer points at, or the layer could end up
            // referencing a missing environment.
            if (!newEnvironment.key.equals(envKey)) {
                throw invalid("The new environment key must equal the layer's environment key");
            }
            if (envExists) {
                throw invalid("Environment '%s' already exists; omit its definition to reuse it".formatted(envKey));
            }
            expectedEnvironmentDefault = addEnvironment(doc, newEnvironment, setDefaultEnvironment);
            changed = true;
        } else if (!envExists) {
            throw invalid("Environment '%s' does not exist; define it with a name and connection".formatted(envKey));
        } else if (setDefaultEnvironment) {
            expectedEnvironmentDefault = setDefault(doc, ENVIRONMENT, envKey);
            // setDefault returns null when envKey already is the default, which counts as no
            // change.
            changed |= expectedEnvironmentDefault != null;
        }
        // An existing layer is accepted only when it is identical; its settings are never updated.
        if (doc.isTable(List.of(SEMANTIC, layer.key))) {
            if (!sameLayer(doc, layer)) {
                throw invalid("Layer '%s' already exists with different settings; update is not supported".formatted(layer.key));
            }
            if (setDefaultLayer) {
                expectedLayerDefault = setDefault(doc, SEMANTIC, layer.key);
                changed |= expectedLayerDefault != null;
            }
        } else {
            expectedLayerDefault = addLayer(doc, layer, setDefaultLayer);
            changed = true;
        }
        // Returns the original string itself rather than a reserialization, so its text stays as
        // written.
        if (!changed) {
            return new Edit(manifest, false);
        }
        String content = doc.toToml(TomlWriteOptions.defaults().withVersion(VERSION));
        // Rereads the serialized text and throws rather than return output that lost or altered a
        // requested value.
        verify(content, layer, newEnvironment, expectedLayerDefault, expectedEnvironmentDefault);
        return new Edit(content, true);
    }

    private static String addEnvironment(MutableTomlTable doc, EnvironmentSpec env, boolean setDefault) {
        // Must be read before getOrCreateTable below creates the section.
        boolean sectionIntroduced = !doc.contains(ENVIRONMENT);
        // A newly introduced section gets its default before the entry is added, regardless of setDefault.
        String expectedDefault = sectionIntroduced ? setDefault(doc, ENVIRONMENT, env.key) : null;
        // The connection is written as an inline table. It gets an inline overrides table only
        // when a database is given.
        MutableTomlTable connection = MutableTomlTable.createInline().set("name", env.connectionName);
        if (env.database != null) {
            connection.set("overrides", MutableTomlTable.createInline().set("database", env.database));
        }
        doc.getOrCreateTable(List.of(ENVIRONMENT, env.key)).set("name", env.name).set("connection", connection);
        // In an existing section the default moves only on request, and only after the entry
        // exists.
        if (!sectionIntroduced && setDefault) {
            expectedDefault = setDefault(doc, ENVIRONMENT, env.key);
        }
        return expectedDefault;
    }

    private static String addLayer(MutableTomlTable doc, LayerSpec layer, boolean setDefault) {
        boolean sectionIntroduced = !doc.contains(SEMANTIC);
        // As for environments, a section this edit introduces gets the new key as its default
        // regardless of setDefault.
        String expectedDefault = sectionIntroduced ? setDefault(doc, SEMANTIC, layer.key) : null;
        doc.getOrCreateTable(List.of(SEMANTIC, layer.key)).set("name", layer.name).set("path", layer.path).set("environment", layer.environmentKey);
        if (!sectionIntroduced && setDefault) {
            expectedDefault = setDefault(doc, SEMANTIC, layer.key);
        }
        return expectedDefault;
    }

    /**
     * Returns the default that the edit leaves in the section, or {@code null} when {@code value} already is the section's default.
     */
    private static String setDefault(MutableTomlTable doc, String section, String value) {
        // A missing default reads as null, never equals value, and so gets set. For example,
        // default "dev" with value "dev" returns null, while default "dev" with value "prod"
        // rewrites it and returns "prod".
        if (value.equals(doc.getString(List.of(section, "default")))) {
            return null;
        }
        doc.set(List.of(section, "default"), value);
        return value;
    }

    private static boolean sameLayer(TomlParseResult doc, LayerSpec layer) {
        // A missing key reads as null, which never equals, so a partial table counts as different.
        return layer.name.equals(doc.getString(List.of(SEMANTIC, layer.key, "name")))
                && layer.path.equals(doc.getString(List.of(SEMANTIC, layer.key, "path")))
                && layer.environmentKey.equals(doc.getString(List.of(SEMANTIC, layer.key, "environment")));
    }

    private static void verify(String content, LayerSpec layer, EnvironmentSpec env, String layerDefault, String envDefault) {
        TomlParseResult result = Toml.parse(content, TomlParseOptions.sourceless());
        if (!verified(result, layer, env, layerDefault, envDefault)) {
            throw invalid("The edited manifest did not verify; no change was made");
        }
    }

    private static boolean verified(TomlParseResult result, LayerSpec layer, EnvironmentSpec env, String layerDefault, String envDefault) {
        // The error check comes first so the reads below run on a clean parse. The environment
        // table must exist even when it was reused.
        return !result.hasErrors()
                && sameLayer(result, layer)
                && result.isTable(List.of(ENVIRONMENT, layer.environmentKey))
                && environmentMatches(result, env)
                && defaultMatches(result, SEMANTIC, layerDefault)
                && defaultMatches(result, ENVIRONMENT, envDefault);
    }

    /**
     * @param env {@code null} only when an existing environment is reused and must simply still parse as one.
     */
    private static boolean environmentMatches(TomlParseResult result, EnvironmentSpec env) {
        if (env == null) {
            return true;
        }
        return env.name.equals(result.getString(List.of(ENVIRONMENT, env.key, "name")))
                && env.connectionName.equals(result.getString(List.of(ENVIRONMENT, env.key, "connection", "name")))
                && databaseMatches(result, env);
    }

    private static boolean databaseMatches(TomlParseResult result, EnvironmentSpec env) {
        return env.database == null || env.database.equals(result.getString(List.of(ENVIRONMENT, env.key, "connection", "overrides", "database")));
    }

    /**
     * @param expected {@code null} when the edit did not touch the section's default.
     */
    private static boolean defaultMatches(TomlParseResult result, String section, String expected) {
        return expected == null || expected.equals(result.getString(List.of(section, "default")));
    }

    private static TomlParseResult parse(String manifest, TomlParseOptions options) {
        TomlParseResult parsed = Toml.parse(manifest, options);
        if (parsed.hasErrors()) {
            // Only the first parse error is reported.
            throw invalid("project.toml is not valid TOML: " + parsed.errors().get(0).getMessage());
        }
        return parsed;
    }

    private static void rejectReserved(String key) {
        if (RESERVED.equals(key)) {
            throw invalid("'default' is reserved and cannot be a layer or environment key");
        }
    }

    private static ManifestEditException invalid(String message) {
        return new ManifestEditException(message);
    }

    private static ManifestEditException invalid(String message, Throwable cause) {
        return new ManifestEditException(message, cause);
    }
}
