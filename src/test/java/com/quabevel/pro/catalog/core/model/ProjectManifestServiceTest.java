/*
 * Feeds manifest text straight to ProjectManifestService.readAndValidateManifestContent and checks
 * both the records it builds and the inputs it refuses with ValidationException. The service holds
 * no state that these tests rely on, so one instance serves every call.
 */
package com.quabevel.pro.catalog.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.validation.ValidationException;
import com.quabevel.script.api.project.ProjectManifest;

import org.junit.jupiter.api.Test;

class ProjectManifestServiceTest {
    private final ProjectManifestService service = new ProjectManifestService();

    @Test
    void readsDependenciesAndEnvironments() {
        // A dependency is either a bare version string or an inline table with a path, and
        // [environment] holds a default name plus one table per environment.
        ProjectManifest manifest = service.readAndValidateManifestContent("""
                [dependencies]
                core = "1.2"
                local = { path = "@Personal/lib" }

                [environment]
                default = "dev"

                [environment.dev]
                name = "Development"
                connection = { name = "pg", overrides = { database = "sales" } }
                """);

        // A bare string becomes a Dependency with the version set and a null path.
        assertEquals(new ProjectManifest.Dependency("1.2", null), manifest.dependencies().dependencies().get("core"));
        assertEquals(new ProjectManifest.Dependency(null, "@Personal/lib"), manifest.dependencies().dependencies().get("local"));
        assertEquals("dev", manifest.environments().defaultEnvironment());
        // The nested connection table flattens into the environment's name, the connection name
        // "pg" and the database override "sales".
        assertEquals(new ProjectManifest.Environment("Development", "pg", "sales"), manifest.environments().environments().get("dev"));
        // Empty content is accepted but yields null dependencies, not an empty map.
        assertNull(service.readAndValidateManifestContent("").dependencies());
    }

    @Test
    void refusesManifestsTheCatalogCantUse() {
        assertThrows(ValidationException.class, () -> service.readAndValidateManifestContent("[dependencies"));
        // A dependency table with only a branch key, and no version or path, is refused.
        assertThrows(ValidationException.class, () -> service.readAndValidateManifestContent("[dependencies.core]\nbranch = \"x\""));
        // An environment table with only a name, no connection and no default, is refused.
        assertThrows(ValidationException.class, () -> service.readAndValidateManifestContent("[environment.dev]\nname = \"Dev\""));
    }
}
