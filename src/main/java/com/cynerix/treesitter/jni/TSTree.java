/*
 * Pairs a parse result's root node with the id TSParser gave it. After close drops the root,
 * getRootNode returns null.
 */
package com.cynerix.treesitter.jni;

import com.cynerix.treesitter.csl.CslNode;

public class TSTree
    implements AutoCloseable
{
    private final long pointer;
    private CslNode rootNode;

    TSTree(long pointer, CslNode rootNode)
    {
        this.pointer = pointer;
        this.rootNode = rootNode;
    }

    public long getPointer()
    {
        return pointer;
    }

    public CslNode getRootNode()
    {
        return rootNode;
    }

    @Override
    public void close()
    {
        rootNode = null;
    }
}
