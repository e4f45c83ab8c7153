/*
 * Plain holder for one parsed attribute; every field is final and set only by the constructor.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;

/**
 * One attribute of a block. value is the expression text with quotes stripped, null without an
 * expression; node is the expression, or the name when there is none.
 */
public class OntologySmdlAttribute {
    public final String name;
    /**
     * May be null, so readers such as the label rule test it before use.
     */
    public final String value;
    public final int srcPosition;

    public final CslNode node;

    public OntologySmdlAttribute(String name, String value, int srcPosition, CslNode node) {
        this.name = name;
        this.value = value;
        this.srcPosition = srcPosition;
        this.node = node;
    }
}
