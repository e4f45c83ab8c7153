/*
 * Holds one TOML table as an insertion-ordered map whose values are plain Java objects, with
 * nested tables as further TomlMaps.
 */
package com.cynerix.treesitter.toml;

import java.util.LinkedHashMap;

/**
 * A TOML table as plain values: nested tables are TomlMaps, arrays Lists, the rest Strings, Booleans, Longs,
 * Doubles or java.time values. Keys keep the document's order.
 */
public class TomlMap extends LinkedHashMap<String, Object>
{
    /**
     * The value under a single (not dotted) key, or null.
     */
    public Object gett(String key)
    {
        // Looks the key up as is, so a dotted key is never split into a path.
        return get(key);
    }
}
