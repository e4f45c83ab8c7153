/*
 * Bundles the settings a parser gets. EMPTY_PARSER_OPTIONS means SKIP_REGULAR parameters, comments
 * kept and no explain plan.
 */
package com.quabevel.lexer.api.sql;

import com.quabevel.lexer.api.enums.ParameterParsing;

/**
 * @param omitComments statements are returned without their comments
 * @param isExplain the statements are to be run as explain plans
 */
public record SqlParserOptions(
    ParameterParsing parameterParsing, boolean omitComments, boolean isExplain) {

  public static final SqlParserOptions EMPTY_PARSER_OPTIONS =
      new SqlParserOptions(ParameterParsing.SKIP_REGULAR, false, false);
}
