/*
 * Declares how the parser turns import paths and ids into packages, projects and source texts. A
 * caller asks currentPackageIds for what to parse, then sources(id) for each package's scripts,
 * and resolves each import through packageByPath. createNewForPath gives a system of the same kind
 * rooted elsewhere. The nested records only carry results back and hold no behaviour.
 */
package com.quabevel.script.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Where the runtime finds packages (folders of scripts) and projects. A package system is rooted at a current
 * resource: a script, a package or a project.
 */
public interface PackageSystem {

    /** The package an import path names, seen from the current resource. */
    Optional<Package> packageByPath(String path);

    /**
     * Returns an Optional, so an unknown id must be handled; QuabevelScriptLanguage.parsePackage
     * falls back to an empty package path then.
     */
    Optional<Package> packageById(String packageId);

    Optional<Project> projectById(String projectId);

    /** A package system of the same kind rooted at the package the path names. */
    PackageSystem createNewForPath(String path);

    /** The packages of the current resource: its own package, or every package of a project. */
    List<String> currentPackageIds();

    /** The sources of a package, with any unsaved content of the current resource in place. */
    List<Source> sources(String packageId);

    /**
     * projectId may be null; path is what parsePackage passes on as SourceCode.packagePath.
     */
    record Package(String id, @Nullable String projectId, String name, String path) {
    }

    /** dependencies is null when the project declares none. */
    record Project(String id, String name, @Nullable String description, String version,
                   @Nullable Map<String, Project.Dependency> dependencies) {

        /**
         * Sealed, so a switch over a dependency covers exactly the published and the local kind.
         */
        public sealed interface Dependency permits PublishedDependency, LocalDependency {
        }

        /** A package of the Project Hub in a version ("latest" for the newest). */
        public record PublishedDependency(String version) implements Dependency {
        }

        /** A project of the catalog by its path. */
        public record LocalDependency(String path) implements Dependency {
        }
    }

    /** One script of a package: id and path as the resource scheme names them, and its text. */
    record Source(String scheme, String id, String path, String packageId, String text) {
    }
}
