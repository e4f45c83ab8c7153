/*
 * One filter block read from a domain or a domain template. Its placeholder analysis is computed
 * before construction from the node of its expr attribute, or from null when there is no expr
 * attribute. The attributes list is filled after construction, so the analysis does not follow
 * later changes to that list.
 */
package com.cynerix.treesitter.smdl.ontology;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.smdl.SmdlTemplatePlaceholderAnalyzer;

import java.util.ArrayList;
import java.util.List;

public class OntologySmdlFilter {
    public final String name;
    public final String fileId;
    public final int srcPosition;

    public final CslNode node;
    public final SmdlTemplatePlaceholderAnalyzer.Analysis placeholderAnalysis;

    public final List<OntologySmdlAttribute> attributes = new ArrayList<>();

    public OntologySmdlFilter(String name, String fileId, int srcPosition, CslNode node,
                              SmdlTemplatePlaceholderAnalyzer.Analysis placeholderAnalysis) {
        this.name = name;
        this.fileId = fileId;
        this.srcPosition = srcPosition;
        this.node = node;
        this.placeholderAnalysis = placeholderAnalysis;
    }
}
