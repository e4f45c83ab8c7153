package com.cynerix.treesitter.toml;

/**
 * A TOML syntax or structure error; line and column count from 1.
 */
public record TsTomlParsingError(String message, int line, int column)
{
}
