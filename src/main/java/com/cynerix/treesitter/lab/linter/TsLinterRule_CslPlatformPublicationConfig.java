/*
 * Validates the value under a :publication key in a meta declaration's map, where each entry's key
 * names a platform. For a known platform whose value is a map, shared runtime checks run first and
 * then that platform's own validator. Reports from every step go into one list passed down through
 * the helpers, and the list is returned only when it is nonempty. Platform keys with no static
 * name, and names not in the known set, are skipped without a report.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.experimental.SuperBuilder;

/**
 * Reports invalid platform publication configuration values.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslPlatformPublicationConfig extends TsLinterRule {

  /**
   * These are the lowercase platform names that have a validator, and they must match the switch
   * cases in validatePlatform, because keys are lowercased before both lookups.
   */
  private static final Set<String> PLATFORMS =
      Set.of("bigquery", "snowflake", "iceberg_snowflake", "redshift", "yellowbrick", "postgres",
          "athena", "trino");

  public TsLinterRule_CslPlatformPublicationConfig() {
    super.setSeverity(TsLinterSeverity.ERROR);
  }

  @Override
  public List<TsLinterReport> getReports(CslNode node, String src) {
    // Matching starts at the key-value entry itself, so maps, declarations and all other nodes
    // return null at once.
    if (!isPublicationEntry(node, src)) return null;
    final CslNode publication = TreeNavigator.navigate(
        node,
        TreeNavigator.Words.childAtField("value"),
        TreeNavigator.Words.assertType("csl_MapLiteral")
    );
    // A publication value that is not a map literal produces no report from this rule.
    if (publication == null) return null;

    final List<TsLinterReport> reports = new ArrayList<>();
    for (final CslNode platformEntry : CslLintingPublicationConfigValidationUtils.entries(publication)) {
      validatePlatformEntry(platformEntry, src, reports);
    }
    return reports.isEmpty() ? null : reports;
  }

  private void validatePlatformEntry(CslNode platformEntry, String src, List<TsLinterReport> reports) {
    final String platform = CslLintingPublicationConfigValidationUtils.staticMapKey(platformEntry.getField("key"), src);
    // The lookup ignores case, so a key spelled BigQuery matches bigquery; a null key from
    // staticMapKey is skipped.
    if (platform == null || !PLATFORMS.contains(platform.toLowerCase(Locale.ENGLISH))) return;
    final CslNode config = platformEntry.getField("value");
    // A missing value is skipped, and a value that is not a map is reported unless isDynamic
    // accepts it.
    if (config == null || !config.isType("csl_MapLiteral")) {
      if (config != null && !CslLintingPublicationConfigValidationUtils.isDynamic(config)) {
        CslLintingPublicationConfigValidationUtils.report(this, reports, "Platform config '" + platform + "' must be a map", config);
      }
      return;
    }
    // The shared runtime checks run before the platform-specific ones, so their reports come first
    // in the list.
    CslLintingPublicationConfigValidationUtils.validateRuntimeMap(config, src, this, reports);
    // Passing the lowercased name lets the switch match case labels exactly.
    validatePlatform(platform.toLowerCase(Locale.ENGLISH), config, src, reports);
  }

  private void validatePlatform(String platform, CslNode config, String src, List<TsLinterReport> reports) {
    switch (platform) {
      case "bigquery" -> CslLintingPublicationConfigBigQuery.validate(config, src, this, reports);
      case "snowflake" -> CslLintingPublicationConfigSnowflake.validate(config, src, this, reports);
      case "iceberg_snowflake" ->
          CslLintingPublicationConfigIcebergSnowflake.validate(config, src, this, reports);
      case "redshift" -> CslLintingPublicationConfigRedshift.validate(config, src, this, reports);
      case "yellowbrick" -> CslLintingPublicationConfigYellowbrick.validate(config, src, this, reports);
      case "postgres" -> CslLintingPublicationConfigPostgres.validate(config, src, this, reports);
      case "athena" -> CslLintingPublicationConfigAthena.validate(config, src, this, reports);
      case "trino" -> CslLintingPublicationConfigTrino.validate(config, src, this, reports);
      // This is reached only if PLATFORMS holds a name with no case here, since
      // validatePlatformEntry drops unknown names first.
      default -> throw new IllegalArgumentException("Unsupported publication platform: " + platform);
    }
  }

  private static boolean isPublicationEntry(CslNode node, String src) {
    // Matches only when the node is a key-value entry whose key text equals :publication ignoring
    // case, whose parent is a map literal, and whose grandparent is a meta declaration; branch
    // tests the key while the walk stays on the entry, so the first UP reaches the map.
    return TreeNavigator.navigate(
        node,
        TreeNavigator.Words.assertType("csl_MapLiteralKeyValue"),
        TreeNavigator.Words.branch(
            TreeNavigator.Words.childAtField("key"),
            TreeNavigator.Words.isTextIgnoreCase(src, ":publication")
        ),
        TreeNavigator.Words.UP,
        TreeNavigator.Words.assertType("csl_MapLiteral"),
        TreeNavigator.Words.UP,
        TreeNavigator.Words.assertType("csl_Decl_meta")
    ) != null;
  }
}
