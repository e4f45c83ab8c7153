package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

/**
 * One hover rule: markdown for the node under the cursor, or null when the node is not its case.
 */
public interface TsHoverRule {

    String getHoverInfo(AcslContext context, CslNode node);
}
