/*
 * Holds one parsed domain_template block. It records the block's name, owning file id, the start
 * offset of its name node (or of the block when the name is absent) and that node. It also has
 * mutable lists of parameters, entities and filters, which OntologySmdlUtils fills from the
 * block's nested blocks.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

public class OntologySmdlDomainTemplate {
    public final String name;
    public final String fileId;
    public final int srcPosition;

    public final CslNode node;

    public final List<OntologySmdlParameter> parameters = new ArrayList<>();
    public final List<OntologySmdlDomainEntity> entities = new ArrayList<>();
    public final List<OntologySmdlFilter> filters = new ArrayList<>();

    public OntologySmdlDomainTemplate(String name, String fileId, int srcPosition, CslNode node) {
        this.name = name;
        this.fileId = fileId;
        this.srcPosition = srcPosition;
        this.node = node;
    }
}
