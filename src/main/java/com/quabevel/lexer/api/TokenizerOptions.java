package com.quabevel.lexer.api;

import com.quabevel.lexer.api.enums.ParameterParsing;

/**
 * @param splitToStatements {@code true}: one token per statement; {@code false}: the whole input
 *     in one token
 * @param parameterParsing the parameter syntax the lexer recognizes
 */
public record TokenizerOptions(boolean splitToStatements, ParameterParsing parameterParsing) {}
