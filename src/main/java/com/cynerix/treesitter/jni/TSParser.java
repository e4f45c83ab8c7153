/*
 * Parses a string with the set TSLanguage, limited to the included range, and wraps the root node
 * in a TSTree with a fresh id. Construction registers the parser with TreeSitter so static calls
 * can find it by its pointer, and close removes it. setLanguage must come before parseString,
 * which otherwise throws.
 */
package com.cynerix.treesitter.jni;

import com.cynerix.treesitter.TreeSitterException;

/**
 * Tree-sitter's parser surface over the project's hand-written Java parsers: no native library or parser generator
 * is available, so each language is a Java parser that builds the CslNode tree of the CST contract directly. An
 * edited old tree is not reused; every parse reads the whole (included) text again.
 */
public class TSParser
    implements AutoCloseable
{
    private final long pointer;
    private TSLanguage language;
    private TSRange includedRange;

    public TSParser()
    {
        this.pointer = TreeSitter.register(this);
    }

    public long getPointer()
    {
        return pointer;
    }

    public void setLanguage(TSLanguage language)
    {
        this.language = language;
    }

    /**
     * Restricts the next parses to one range of the text; null parses the whole text.
     */
    public void setIncludedRange(TSRange range)
    {
        this.includedRange = range;
    }

    public TSTree parseString(String src, TSTree oldTree)
    {
        if(language == null) {
            throw new TreeSitterException("No language set");
        }
        // The range is given in UTF-16 bytes, so halving gives chars: bytes [10, 40) become chars
        // [5, 20).
        int start = includedRange == null ? 0 : includedRange.start_byte / 2;
        // Math.min clamps a range end that lies past src to src.length().
        int end = includedRange == null ? src.length() : Math.min(src.length(), includedRange.end_byte / 2);
        return new TSTree(TreeSitter.nextPointer(), language.parse(src, start, end));
    }

    @Override
    public void close()
    {
        TreeSitter.unregister(pointer);
    }
}
