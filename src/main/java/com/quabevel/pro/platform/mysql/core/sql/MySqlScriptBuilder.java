package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;

import java.util.function.UnaryOperator;

/** Accumulator for generating MySQL scripts. */
public class MySqlScriptBuilder extends ScriptBuilder {
  /** Single quote character for SQL literal values. */
  private static final String SQL_LITERAL_QUOTE_STRING = "'";

  /**
   * The caller supplies the escaping function. This class only fixes the literal quote as a single
   * quote.
   */
  public MySqlScriptBuilder(final UnaryOperator<String> escapeValue) {
    super(escapeValue, SQL_LITERAL_QUOTE_STRING);
  }
}
