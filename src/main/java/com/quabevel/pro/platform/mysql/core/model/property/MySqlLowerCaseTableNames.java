package com.quabevel.pro.platform.mysql.core.model.property;

import com.quabevel.pro.common.Messages;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/** The enum mapping the "lower_case_table_names" values to names. */
public enum MySqlLowerCaseTableNames {
  CASE_SENSITIVE,
  LOWERCASE,
  CASE_INSENSITIVE;

  /**
   * Finds corresponding enum value of the given code.
   *
   * @param code the integer code from the underlying engine
   * @return the corresponding enum value
   * @throws QuabevelRuntimeException if the code is unknown
   */
  public static MySqlLowerCaseTableNames fromCodeOrThrow(int code) {
    // Codes 0, 1 and 2 map to the constants in declaration order. Any other code, including a
    // negative one, throws instead of falling back to a default.
    return switch (code) {
      case 0 -> CASE_SENSITIVE;
      case 1 -> LOWERCASE;
      case 2 -> CASE_INSENSITIVE;
      default -> throw new QuabevelRuntimeException(
          Messages.getUnknownEnumIdMessage(String.valueOf(code), "lower_case_table_names"));
    };
  }
}
