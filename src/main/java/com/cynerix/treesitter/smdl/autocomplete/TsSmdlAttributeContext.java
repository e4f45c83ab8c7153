package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;

/**
 * The attribute at the cursor: its name, whether the cursor is on the name or in the value, and
 * the attribute node.
 */
record TsSmdlAttributeContext(String name, boolean inName, boolean inValue, CslNode attrNode) {}
