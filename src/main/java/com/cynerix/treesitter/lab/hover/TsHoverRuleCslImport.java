package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;
import com.cynerix.treesitter.lab.ontology.OntoCslImport;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

/**
 * Hover anywhere on an {@code #+import} line: what the imported path resolves to.
 */
public class TsHoverRuleCslImport implements TsHoverRule {

    @Override
    public String getHoverInfo(AcslContext context, CslNode node) {
        CslNode importNode = TreeNavigator.findParentOfType(node, "csl_Import");
        if (importNode == null) {
            return null;
        }
        OntoCslImport cslImport = OntoCslUtils.extractImport(importNode, context.src);
        return cslImport == null ? null : OntoCslHoverUtils.compilePackageDocumentation(context, cslImport);
    }
}
