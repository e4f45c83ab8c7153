/*
 * Turns a tomlj parse result into plain nested maps and lists, and copies its parse errors into
 * the caller's list. translateDocument records the errors first and then walks the root table.
 * toMap and toValue call each other recursively: tables become TomlMaps and arrays become Lists,
 * so no tomlj container type is left in the output.
 */
package com.cynerix.treesitter.toml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.tomlj.TomlArray;
import org.tomlj.TomlParseError;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class TsTomlTranslatorCstToModel
{
    private TsTomlTranslatorCstToModel()
    {
    }

    /**
     * Converts a parsed document into nested {@link TomlMap}s. Each parse error is added to errors; callers drop
     * the whole document when there is any.
     *
     * @param src the text that was parsed
     * @param root the result of {@link TsTomlParser#parseToml} for src
     * @param unused null at every call site; nothing is read from it
     */
    public static TomlMap translateDocument(
            String src,
            List<TsTomlParsingError> errors,
            TomlParseResult root,
            @Nullable Object unused)
    {
        // Each error's message, line and column are passed on unchanged; errors already in the
        // list are kept.
        for (TomlParseError error : root.errors()) {
            errors.add(new TsTomlParsingError(error.getMessage(), error.position().line(), error.position().column()));
        }
        // The map is built even when errors were found, so the caller decides whether to use it.
        return toMap(root);
    }

    private static TomlMap toMap(TomlTable table)
    {
        TomlMap result = new TomlMap();
        // Each value is converted before it is stored, so a table nested at any depth ends up as a
        // TomlMap.
        for (Map.Entry<String, Object> entry : table.entrySet()) {
            result.put(entry.getKey(), toValue(entry.getValue()));
        }
        return result;
    }

    private static Object toValue(Object value)
    {
        if (value instanceof TomlTable table) {
            return toMap(table);
        }
        // Array items are converted one by one, so an array of tables becomes a List of TomlMaps.
        if (value instanceof TomlArray array) {
            List<Object> result = new ArrayList<>();
            for (Object item : array.toList()) {
                result.add(toValue(item));
            }
            return result;
        }
        // Strings, numbers, booleans and date or time values are returned as tomlj gave them.
        return value;
    }
}
