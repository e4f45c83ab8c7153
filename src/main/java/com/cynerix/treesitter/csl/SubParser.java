/*
 * Keeps the last tree of one embedded language so it can be passed into the next parse of its
 * range, and sets the shared parser's language and included range before every parse.
 */
package com.cynerix.treesitter.csl;

import com.cynerix.treesitter.jni.TSInputEdit;
import com.cynerix.treesitter.jni.TSLanguage;
import com.cynerix.treesitter.jni.TSParser;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.jni.TSTree;

/**
 * Parses one range of a document in another language on the shared parser; node offsets stay absolute.
 */
public class SubParser
    implements AutoCloseable
{
    private final TSParser parser;
    private final TSLanguage language;
    private TSTree tree;

    public SubParser(TSParser parser, TSLanguage language)
    {
        this.parser = parser;
        this.language = language;
    }

    public CslNode incrementalParse(String src, TSRange range, TSInputEdit edit)
    {
        parser.setLanguage(language);
        parser.setIncludedRange(range);
        // The old tree is handed to parseString and is closed only after it returns.
        TSTree newTree = parser.parseString(src, tree);
        close();
        tree = newTree;
        return tree.getRootNode();
    }

    @Override
    public void close()
    {
        // A second call does nothing, since the tree is cleared.
        if(tree != null) {
            tree.close();
            tree = null;
        }
    }
}
