/*
 * Configures the shared script cleaner for MySQL syntax by passing the base class the MySQL
 * single-line comment markers and four delimited blocks: single-quoted strings, double-quoted
 * strings, the default multi-line comment, and backtick identifiers.
 */
package com.quabevel.pro.platform.mysql.core.sql.clean;

import com.quabevel.lexer.core.sql.clean.BaseScriptCleaner;
import com.quabevel.lexer.core.sql.clean.DefaultScriptCleaner;
import com.quabevel.lexer.core.sql.clean.ScriptCleanerBlock;

import java.util.List;

public class MySqlScriptCleaner extends BaseScriptCleaner {

    /**
     * A double dash is listed only with a trailing space or tab, while the hash is listed on its
     * own.
     */
    public static final List<String> MYSQL_SINGLE_LINE_COMMENT_MARKERS = List.of("#", "-- ", "--\t");
    /**
     * The third argument lists a doubled quote, a backslash-quote and a double backslash; the
     * backtick block below lists only a doubled backtick.
     */
    private static final ScriptCleanerBlock SINGLE_QUOTE_LITERAL_BLOCK = new ScriptCleanerBlock("'", "'", List.of("''", "\\'", "\\\\"));
    private static final ScriptCleanerBlock DOUBLE_QUOTE_LITERAL_BLOCK = new ScriptCleanerBlock("\"", "\"", List.of("\"\"", "\\\"", "\\\\"));
    private static final ScriptCleanerBlock BACKTICK_IDENTIFIER_BLOCK = new ScriptCleanerBlock("`", "`", "``");

    public MySqlScriptCleaner(String script) {
        super(script,
              MYSQL_SINGLE_LINE_COMMENT_MARKERS,
              List.of(SINGLE_QUOTE_LITERAL_BLOCK,
                      DOUBLE_QUOTE_LITERAL_BLOCK,
                      DefaultScriptCleaner.DEFAULT_BLOCK_MULTILINE_COMMENT,
                      BACKTICK_IDENTIFIER_BLOCK));
    }
}
