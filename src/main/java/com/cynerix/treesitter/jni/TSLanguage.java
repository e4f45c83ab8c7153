/*
 * A one-method grammar contract that TSParser calls with the included char range of the source.
 */
package com.cynerix.treesitter.jni;

import com.cynerix.treesitter.csl.CslNode;

/**
 * A grammar: builds the tree of src[startChar, endChar), with node offsets absolute to the whole src.
 */
@FunctionalInterface
public interface TSLanguage
{
    CslNode parse(String src, int startChar, int endChar);
}
