/*
 * Finds every domain template in the project whose name equals the given one exactly; the list can
 * hold several when names repeat, and is empty when nothing matches or either argument is null.
 */
package com.cynerix.treesitter.smdl;

import com.cynerix.treesitter.smdl.ontology.OntologySmdlDomainTemplate;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

import java.util.List;

public final class SmdlDomainTemplateResolver {
  private SmdlDomainTemplateResolver() {
  }

  public static List<OntologySmdlDomainTemplate> findCandidates(
      OntologySmdlProject project,
      String name) {
    if (project == null || name == null) {
      return List.of();
    }
    return project.allDomainTemplates()
        .filter(template -> name.equals(template.name))
        .toList();
  }
}
