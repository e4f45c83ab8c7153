package com.quabevel.mcp.core;

import com.quabevel.mcp.api.McpLimits;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.BooleanPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.IntegerPreferenceSchema;
import com.quabevel.pro.preference.core.service.value.validation.IntegerValueLimitValidator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * Registers the {@code mcp} system preference prefix: the on/off switch for the MCP server, the
 * execution result-size cap ({@code max-bytes}), and the ceiling for a caller's {@code max_rows}
 * ({@code max-allowed-rows}). (The row limit used when a call doesn't specify {@code max_rows} is not
 * a preference.)
 */
public class McpSystemPreferenceContribution implements PreferenceContribution {

  private static final String PREFIX = "mcp";
  private static final String GROUP = "MCP Server";

  /**
   * The default is true, so the server is on until turned off. SYSTEM scope with
   * NON_OVERRIDABLE_IN_TAB applies to all three schemas here.
   */
  public static final BooleanPreferenceSchema ENABLED = new BooleanPreferenceSchema(
      PREFIX,
      "enabled",
      0,
      "Enable MCP server",
      GROUP,
      null,
      true,
      EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
      "Lets AI assistants connect to this workspace over the Model Context Protocol",
      null,
      PreferenceScope.SYSTEM,
      null);

  // Caps the serialized result size an execution tool reads back before truncating.
  public static final IntegerPreferenceSchema MAX_BYTES = new IntegerPreferenceSchema(
      PREFIX,
      "max-bytes",
      1,
      "Max result size (bytes)",
      GROUP,
      null,
      McpLimits.DEFAULT_MAX_BYTES,
      EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
      "Cap on the serialized result read from an execution tool before it is truncated",
      null,
      PreferenceScope.SYSTEM,
      null,
      new IntegerValueLimitValidator(1, Integer.MAX_VALUE - 1));

  /**
   * The default is McpLimits.DEFAULT_MAX_ALLOWED_ROWS. The validator keeps the value between 1 and
   * Integer.MAX_VALUE - 1, so rowsFor always compares against a positive ceiling.
   */
  public static final IntegerPreferenceSchema MAX_ALLOWED_ROWS = new IntegerPreferenceSchema(
      PREFIX,
      "max-allowed-rows",
      2,
      "Maximum row limit",
      GROUP,
      null,
      McpLimits.DEFAULT_MAX_ALLOWED_ROWS,
      EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
      "Ceiling a caller's max_rows is clamped to",
      null,
      PreferenceScope.SYSTEM,
      null,
      new IntegerValueLimitValidator(1, Integer.MAX_VALUE - 1));

  @Override
  public Collection<BasePreferenceSchema> contribute() {
    // A schema defined above but left out of this list is not contributed.
    return List.of(ENABLED, MAX_BYTES, MAX_ALLOWED_ROWS);
  }
}
