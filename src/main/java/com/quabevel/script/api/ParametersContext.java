/*
 * Pairs a parameter parsing mode with any known values. enabled() is true only when a mode is set
 * and that mode itself reports parsing on.
 */
package com.quabevel.script.api;

import com.quabevel.lexer.api.enums.ParameterParsing;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * How $parameters in code bodies are read, and their values when known. Disabled parsing leaves them as text.
 */
public record ParametersContext(@Nullable ParameterParsing parameterParsing, @Nullable Map<String, Object> values) {

    /**
     * No mode and no values, so enabled() is false and $parameters stay text.
     */
    public static ParametersContext disabled() {
        return new ParametersContext(null, null);
    }

    public boolean enabled() {
        return parameterParsing != null && parameterParsing.isParameterParsingEnabled();
    }
}
