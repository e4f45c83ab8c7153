/*
 * Hands out the CSL grammar as one shared TSLanguage, a method reference to CslSourceParser.parse.
 */
package com.cynerix.treesitter.jni;

import com.cynerix.treesitter.csl.parser.CslSourceParser;

public final class TSLanguages
{
    private static final TSLanguage CSL = CslSourceParser::parse;

    private TSLanguages()
    {
    }

    public static TSLanguage csl()
    {
        return CSL;
    }
}
