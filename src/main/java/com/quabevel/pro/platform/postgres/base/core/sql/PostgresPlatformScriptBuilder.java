/*
 * Configures ScriptBuilder for PostgreSQL-based platforms by passing the caller's escaping
 * function and a single quote as the literal quote character.
 */
package com.quabevel.pro.platform.postgres.base.core.sql;

import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;

import java.util.function.UnaryOperator;

/**
 * A catalog query builder for PostgreSQL-based platforms: literals are single-quoted.
 */
public class PostgresPlatformScriptBuilder extends ScriptBuilder {

    public PostgresPlatformScriptBuilder(UnaryOperator<String> escapeValue) {
        super(escapeValue, "'");
    }
}
