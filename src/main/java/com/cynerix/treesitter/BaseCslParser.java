/*
 * Wraps one CslParser for a one-call parse. parse runs it over the whole text in the given SQL
 * dialect and returns its current CSL root, and close hands the release on to that parser.
 */
package com.cynerix.treesitter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslParser;
import com.cynerix.treesitter.csl.SqlDialect;

/**
 * One-shot parse of a CSL document with its SQL parts, as the linter needs it. The parsers set each node's
 * parent as they build the tree, so it is ready to walk upwards.
 */
public class BaseCslParser
    implements AutoCloseable
{
    private final CslParser parser = new CslParser();

    public CslNode parse(String src, SqlDialect dialect)
    {
        parser.incrementalParse(src, null, dialect);
        return parser.getCurrentCslRootNode();
    }

    @Override
    public void close()
    {
        parser.close();
    }
}
