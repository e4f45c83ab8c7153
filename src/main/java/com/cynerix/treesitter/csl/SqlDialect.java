/*
 * Lists the SQL dialects; toTsLanguage gives a TSLanguage that parses a char range with
 * SqlTreeParser in that dialect.
 */
package com.cynerix.treesitter.csl;

import com.cynerix.treesitter.jni.TSLanguage;
import com.cynerix.treesitter.sql.SqlTreeParser;

public enum SqlDialect
{
    SNOWFLAKE,
    POSTGRES,
    REDSHIFT,
    BIGQUERY;

    public TSLanguage toTsLanguage()
    {
        return (src, startChar, endChar) -> SqlTreeParser.parse(src, startChar, endChar, this);
    }
}
