/*
 * Declares lookup of project dependencies: projects depending on given full names, declared
 * dependencies per name, and resolution of one dependency by name, optional version and scope.
 */
package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.DeclaredProjectDependency;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.ResolvedProjectDependency;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public interface CatalogProjectDependencyApplicationService {

  String LATEST_VERSION = "latest";

  List<ProjectRepresentation> getDependentProjects(Collection<String> fullNames);

  /**
   * Keyed by String, each value listing the dependencies declared for it.
   */
  Map<String, List<DeclaredProjectDependency>> getDeclaredDependencies(Collection<String> fullNames);

  Optional<ResolvedProjectDependency> resolveDependency(
      String name, @Nullable String version, @Nullable String scopeName);
}
