/*
 * Reuses unchanged top-level nodes between parses through a content-id cache, and also checks
 * identifiers and removes quotes. toCslNode gives each top-level child an id and swaps in a
 * matching cached node. fillCache stores only children that already carry such an id, recording
 * them for the next parse.
 */
package com.cynerix.treesitter.csl;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class CslUtils
{
    private static final Pattern SAFE_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private CslUtils()
    {
    }

    /**
     * Returns the parsed tree, with each top-level node that is unchanged since the cached parse (same type, range
     * and text) replaced by its cached instance; CslParser compares the top level by identity.
     */
    public static CslNode toCslNode(String src, CslNode root, Map<Long, CslNode> cache)
    {
        List<CslNode> children = root.getAllChildren();
        for(int i = 0; i < children.size(); ++i) {
            CslNode child = children.get(i);
            child.setId(contentId(src, child));
            CslNode cached = cache.get(child.getId());
            // Matching type and range as well as id keeps two different texts whose hashes collide
            // from being mixed up.
            if(cached != null && cached.isType(child.getType()) && cached.getStartByte() == child.getStartByte()
                    && cached.getEndByte() == child.getEndByte()) {
                children.set(i, cached);
                // The cached node still points at its old root, so it is moved under the new one.
                cached.setParent(root);
            }
        }
        return root;
    }

    public static void fillCache(CslNode node, Map<Long, CslNode> cache)
    {
        for(CslNode child : node.getAllChildren()) {
            if(child.getId() != 0) {
                // Nodes with equal ids overwrite each other, so the later sibling wins.
                cache.put(child.getId(), child);
            }
        }
    }

    private static long contentId(String src, CslNode node)
    {
        // The start offset is hashed too, so the same text at another position gets a different id
        // and is not reused there.
        long hash = node.getType().hashCode() * 31L + node.getStartByte();
        for(int i = node.getStartChar(); i < node.getEndChar(); ++i) {
            hash = hash * 31 + src.charAt(i);
        }
        // 0 is kept to mean no id, so a hash of 0 becomes 1.
        return hash == 0 ? 1 : hash;
    }

    public static boolean isSafeIdentifier(String name)
    {
        // Needs a letter or underscore, then letters, digits or underscores, across the whole
        // string; null gives false.
        return name != null && SAFE_IDENTIFIER.matcher(name).matches();
    }

    /**
     * Drops the surrounding quotes of a string literal's text; escapes are left as written.
     */
    public static String unquote(String text)
    {
        return CslTextUtils.stripQuotes(text);
    }

    @Nullable
    public static String unquoteOrNull(@Nullable String text)
    {
        return text == null ? null : unquote(text);
    }
}
