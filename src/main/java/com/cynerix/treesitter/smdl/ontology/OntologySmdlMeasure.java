/*
 * Holds a measure's name, file id, position and node. Its attributes list starts empty and is
 * filled after construction.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A measure block inside an entity.
 */
public class OntologySmdlMeasure {
    public final String name;
    public final String fileId;
    public final int srcPosition;

    public final CslNode node;

    /**
     * The reference is final, but entries are added by the code that builds the project.
     */
    public final List<OntologySmdlAttribute> attributes = new ArrayList<>();

    public OntologySmdlMeasure(String name, String fileId, int srcPosition, CslNode node) {
        this.name = name;
        this.fileId = fileId;
        this.srcPosition = srcPosition;
        this.node = node;
    }
}
