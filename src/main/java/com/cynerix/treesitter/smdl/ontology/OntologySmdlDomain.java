/*
 * Holds a domain's identifying fields plus three lists. Each list is a final reference, empty at
 * construction and filled by the code that builds the project.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level domain block. Its attributes, entity references and filters are filled after construction.
 */
public class OntologySmdlDomain {
    public final String name;
    public final String fileId;
    public final int srcPosition;

    public final CslNode node;

    public final List<OntologySmdlAttribute> attributes = new ArrayList<>();
    /**
     * Each element is a reference named after an existing entity, not an entity definition.
     */
    public final List<OntologySmdlDomainEntity> entities = new ArrayList<>();
    public final List<OntologySmdlFilter> filters = new ArrayList<>();

    public OntologySmdlDomain(String name, String fileId, int srcPosition, CslNode node) {
        this.name = name;
        this.fileId = fileId;
        this.srcPosition = srcPosition;
        this.node = node;
    }
}
