package com.cynerix.treesitter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslParser;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AcslUtils;

/**
 * One-shot parse of a CSL document with its SQL parts, as the linter needs it: parents are filled.
 */
public class BaseCslParser
    implements AutoCloseable
{
    private final CslParser parser = new CslParser();

    public CslNode parse(String src, SqlDialect dialect)
    {
        parser.incrementalParse(src, null, dialect);
        CslNode root = parser.getCurrentCslRootNode();
        AcslUtils.fillParents(root);
        return root;
    }

    @Override
    public void close()
    {
        parser.close();
    }
}
