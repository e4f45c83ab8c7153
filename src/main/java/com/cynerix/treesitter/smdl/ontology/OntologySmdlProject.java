/*
 * Groups parsed files into one project. allEntities and allDomainTemplates stream across all files
 * in list order and read the live lists, so files added earlier appear in any stream created
 * afterwards.
 */
package com.cynerix.treesitter.smdl.ontology;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class OntologySmdlProject {
    public final List<OntologySmdlFile> files = new ArrayList<>();

    public void addFile(OntologySmdlFile file) {
        this.files.add(file);
    }

    public Stream<OntologySmdlEntity> allEntities() {
        return files.stream().flatMap(f -> f.entities.stream());
    }

    public Stream<OntologySmdlDomainTemplate> allDomainTemplates() {
        return files.stream().flatMap(f -> f.domainTemplates.stream());
    }
}
