/*
 * One parsed SMDL source, holding its id, name and parse-tree root. Its mutable lists of top-level
 * entity, domain and domain_template blocks are filled by OntologySmdlUtils.understandFile, in the
 * order directBlocks yields the blocks.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

public class OntologySmdlFile {
    public final String id;
    public final String name;
    public final CslNode cst;

    public final List<OntologySmdlEntity> entities = new ArrayList<>();
    public final List<OntologySmdlDomain> domains = new ArrayList<>();
    public final List<OntologySmdlDomainTemplate> domainTemplates = new ArrayList<>();

    public OntologySmdlFile(String id, String name, CslNode cst) {
        this.id = id;
        this.name = name;
        this.cst = cst;
    }
}
