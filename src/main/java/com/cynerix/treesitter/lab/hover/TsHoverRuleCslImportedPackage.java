package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;

/**
 * Hover for the package part of a two-part qualified name `package.block`: the imported package's folder,
 * sub-packages and public blocks.
 */
public class TsHoverRuleCslImportedPackage implements TsHoverRule {

    @Override
    public String getHoverInfo(AcslContext context, CslNode node) {
        if (context.thisFile == null || !node.isType("csl_Identifier") || node.getParent() == null
                || !node.getParent().isType("csl_Qualident") || !node.isFirstInParent()
                || node.getParent().getChildrenByType("csl_Identifier").size() != 2) {
            return null;
        }
        String packageName = CslNode.getText(node, context.src);
        return context.thisFile.getImports().stream()
                .filter(i -> i.alias.equals(packageName))
                .findFirst()
                .map(i -> OntoCslHoverUtils.compilePackageDocumentation(context, i))
                .orElse(null);
    }
}
