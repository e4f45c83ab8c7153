/*
 * Checks that understandProjectToml reads a project TOML into an OntoCslProject. It takes the name
 * and version, splits the name, attaches the project to its directory, and keeps only dependencies
 * that give a path or a version but not both.
 */
package com.cynerix.treesitter.toml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cynerix.treesitter.lab.ontology.OntoCslProject;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import java.util.List;

import org.junit.jupiter.api.Test;

class TsTomlTranslatorCstToModelTest {

    @Test
    void aProjectTomlGivesTheProjectAndItsDependencies() {
        OntoDirectory dir = new OntoDirectory("d1", "shop", null);
        OntoCslProject project = OntoCslUtils.understandProjectToml(dir, """
            [general]
            name = "@acme/shop"
            version = "1.2"

            [dependencies]
            lib = { path = "/@Shared/lib/" }
            core = { version = "2.0" }
            both = { path = "/x", version = "1" }
            """);
        assertEquals("@acme/shop 1.2", project.name + " " + project.version);
        // The name @acme/shop is split at the slash into two parts.
        assertEquals(List.of("@acme", "shop"), List.of(project.decomposedName));
        assertEquals(project, dir.project);
        // both declares a path and a version together and is left out, while the rest keep their
        // written order.
        assertEquals(List.of("lib", "core"), List.copyOf(project.dependencies.keySet()));
        // The path /@Shared/lib/ becomes its segments, with no empty parts from the leading or
        // trailing slash.
        assertEquals(List.of("@Shared", "lib"), project.dependencies.get("lib").path);
        assertEquals("2.0", project.dependencies.get("core").version);
        assertNull(project.dependencies.get("core").path);
    }
}
