/*
 * Holds an entity's identifying fields and four lists that start empty: its own attributes and its
 * nested dimensions, measures and relationships. The duplicate lint rules walk each project file's
 * entities and use their names.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level entity block. Its attributes and nested lists are filled after construction.
 */
public class OntologySmdlEntity {
    public final String name;
    public final String fileId;
    public final int srcPosition;

    public final CslNode node;

    /**
     * The attributes set on the entity block itself, kept apart from those of its nested blocks.
     */
    public final List<OntologySmdlAttribute> attributes = new ArrayList<>();
    public final List<OntologySmdlDimension> dimensions = new ArrayList<>();
    public final List<OntologySmdlMeasure> measures = new ArrayList<>();
    public final List<OntologySmdlRelationship> relationships = new ArrayList<>();

    public OntologySmdlEntity(String name, String fileId, int srcPosition, CslNode node) {
        this.name = name;
        this.fileId = fileId;
        this.srcPosition = srcPosition;
        this.node = node;
    }
}
