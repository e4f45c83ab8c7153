/*
 * Wraps tomlj's parser; TsTomlTranslatorCstToModel takes its result, errors included, and turns it
 * into plain maps.
 */
package com.cynerix.treesitter.toml;

import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

/**
 * Parses TOML (linter.toml, project.toml) with tomlj; {@link TsTomlTranslatorCstToModel} turns the result into
 * plain maps.
 */
public final class TsTomlParser
{
    private TsTomlParser()
    {
    }

    public static TomlParseResult parseToml(String src)
    {
        // Syntax errors are kept in the result's error list.
        return Toml.parse(src);
    }
}
