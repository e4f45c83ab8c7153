/*
 * Checks the value of a ':publication' entry in a meta declaration's map literal and reports
 * errors for wrong key casing, duplicate keys, missing or mistyped fields and unsupported values.
 * getReports matches the entry and checks the outer map, then reads ':type' and branches into the
 * table/view checks or the csv/parquet checks. Both paths use shared helpers that find entries
 * ignoring case and append to one report list passed down the calls. A value is reported as
 * mistyped only when it is a literal of a known kind; any other node is left alone because its
 * type cannot be known statically. The rule returns null rather than an empty list when nothing
 * was reported.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslUtils;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslMetaPublicationSchema extends TsLinterRule {

  /**
   * Keys keep their leading colon; findEntry matches them ignoring case, and validateKeyCasing
   * reports any spelling that differs only in case.
   */
  private static final String PUBLICATION = ":publication";

  private static final String TYPE = ":type";

  private static final String NAME = ":name";

  private static final String SCHEMA = ":schema";

  private static final String PATH = ":path";

  private static final String CONNECTION = ":connection";

  private static final String INCREMENTAL = ":incremental";

  private static final String UNIQUE_KEY = ":unique_key";

  private static final String UPDATE_ON_CHANGES_IN = ":update_on_changes_in";

  private static final String EXCLUDE_COLUMNS = ":exclude_columns";

  private static final String OPTIONS = ":options";

  private static final String OVERWRITE = ":overwrite";

  private static final String COMPRESSION = ":compression";

  private static final String HEADER = ":header";

  private static final String ENCODING = ":encoding";

  private static final String DELIMITER = ":delimiter";

  private static final String QUOTE_CHAR = ":quote_char";

  private static final String NULL_VALUE = ":null_value";

  private static final String ROW_GROUP_SIZE = ":row_group_size";

  private static final String PAGE_SIZE = ":page_size";

  /**
   * Accepted values for ':type' and ':incremental' must match exactly, while compression values
   * are lowercased before they are looked up.
   */
  private static final String TABLE = "table";

  private static final String VIEW = "view";

  private static final String CSV = "csv";

  private static final String PARQUET = "parquet";

  private static final String NONE = "none";

  private static final String MERGE = "merge";

  private static final String MERGE_CONDITIONALLY = "merge_conditionally";

  private static final Set<String> PUBLICATION_TYPES = Set.of(TABLE, VIEW, CSV, PARQUET);

  private static final Set<String> INCREMENTAL_TYPES = Set.of(NONE, "append", MERGE, MERGE_CONDITIONALLY);

  private static final Set<String> CSV_COMPRESSIONS = Set.of("zip", "gzip", NONE);

  private static final Set<String> PARQUET_COMPRESSIONS = Set.of("gzip", "snappy", NONE);

  /**
   * Two-character escape sequences that validateCharacterOption accepts as one character, for
   * example a backslash followed by t as a delimiter.
   */
  private static final Set<String> ESCAPED_CHARACTERS =
      Set.of("\\t", "\\n", "\\r", "\\b", "\\f", "\\\"", "\\'");

  /**
   * Used only for casing checks; a key outside this set is never reported as unknown.
   */
  private static final Set<String> PUBLICATION_FIELDS =
      Set.of(TYPE, NAME, SCHEMA, PATH, CONNECTION, INCREMENTAL, UNIQUE_KEY,
          UPDATE_ON_CHANGES_IN, EXCLUDE_COLUMNS, OPTIONS);

  private static final Set<String> FILE_OPTION_FIELDS =
      Set.of(OVERWRITE, COMPRESSION, HEADER, ENCODING, DELIMITER, QUOTE_CHAR, NULL_VALUE,
          ROW_GROUP_SIZE, PAGE_SIZE);

  /**
   * Every report from this rule is an error unless the severity is changed later.
   */
  public TsLinterRule_CslMetaPublicationSchema() {
    setSeverity(TsLinterSeverity.ERROR);
  }

  @Override
  public List<TsLinterReport> getReports(CslNode node, String src) {
    // Every node other than a publication entry of a meta map gets null, meaning no reports.
    if (!isPublicationEntry(node, src)) {
      return null;
    }
    List<TsLinterReport> reports = new ArrayList<>();
    CslNode publicationKey = node.getField("key");
    // The key may be spelled ':Publication' because isPublicationEntry matches ignoring case, so
    // its casing is checked here.
    validateKeyCasing(publicationKey, PUBLICATION, reports, src);
    // hasEarlierEntry compares exact text, so only the second and later entries spelled exactly
    // ':publication' are flagged.
    if (hasEarlierEntry(node, PUBLICATION, src)) {
      addReport(reports, "Duplicate publication metadata key '" + PUBLICATION + "'", publicationKey);
    }
    CslNode publication = node.getField("value");
    if (publication == null) {
      return null;
    }
    // A non-map value is reported only if it is a literal such as a string or list; an expression
    // passes without a report.
    if (!publication.isType("csl_MapLiteral")) {
      if (hasKnownStaticType(publication)) {
        addReport(reports, "Publication config must be a map", publication);
      }
      return reports.isEmpty() ? null : reports;
    }
    validateKeyCasing(publication, PUBLICATION_FIELDS, reports, src);
    validateDuplicateKeys(publication, reports, src);
    // Null means ':type' is missing or not a plain string; every later check depends on the type,
    // so validation stops here.
    String type = validateRequiredString(publication, TYPE, reports, src);
    if (type == null) {
      return reports.isEmpty() ? null : reports;
    }
    // The match is exact, so "Table" is rejected with only this report.
    if (!PUBLICATION_TYPES.contains(type)) {
      addReport(reports, "Unsupported publication type '" + type
              + "'; expected one of: table, view, csv, parquet",
          entryValue(publication, TYPE, src));
      return reports;
    }
    if (TABLE.equals(type) || VIEW.equals(type)) {
      validateDbPublication(publication, type, reports, src);
    } else {
      validateFilePublication(publication, type, reports, src);
    }
    return reports.isEmpty() ? null : reports;
  }

  private void validateDbPublication(CslNode publication, String type,
      List<TsLinterReport> reports, String src) {
    validateRequiredString(publication, NAME, reports, src);
    validateOptionalString(publication, SCHEMA, reports, src);
    // Null means ':incremental' is present but invalid or not a string literal; an absent entry
    // yields "none".
    String incremental = validateIncremental(publication, reports, src);
    if (incremental == null) {
      return;
    }
    // Views accept only "none", so for example "append" on a view ends the check at this report.
    if (VIEW.equals(type) && !NONE.equals(incremental)) {
      addReport(reports, "Incremental mode '" + incremental
              + "' is not supported for view publication",
          entryValue(publication, INCREMENTAL, src));
      return;
    }
    CslNode incrementalNode = entryValue(publication, INCREMENTAL, src);
    boolean mergeLike = MERGE.equals(incremental) || MERGE_CONDITIONALLY.equals(incremental);
    // The unique key is required only for merge modes, and when it is missing the report points at
    // the ':incremental' value; for "append" or "none" an absent key gives an empty list and no
    // report.
    List<String> uniqueKey =
        validateStringList(publication, UNIQUE_KEY, mergeLike, incrementalNode, reports, src);
    if (!mergeLike) {
      return;
    }
    // The key is optional here, so the missing-report node is never used; an absent entry returns
    // an empty list.
    List<String> excludeColumns =
        validateStringList(publication, EXCLUDE_COLUMNS, false, publication, reports, src);
    if (MERGE_CONDITIONALLY.equals(incremental)) {
      validateStringList(publication, UPDATE_ON_CHANGES_IN, true, incrementalNode, reports, src);
    }
    // Skipped when either list is null, which happens when a required key is missing or a list
    // item is not a string literal.
    validateExcludedUniqueKeys(publication, uniqueKey, excludeColumns, reports, src);
  }

  private void validateFilePublication(CslNode publication, String type,
      List<TsLinterReport> reports, String src) {
    validateRequiredString(publication, PATH, reports, src);
    validateOptionalString(publication, CONNECTION, reports, src);
    // Any mode other than "none" is reported, but the options are still checked afterwards.
    String incremental = validateIncremental(publication, reports, src);
    if (incremental != null && !NONE.equals(incremental)) {
      addReport(reports, "Incremental mode '" + incremental + "' is not supported for "
              + type + " publication",
          entryValue(publication, INCREMENTAL, src));
    }
    CslNode optionsEntry = findEntry(publication, OPTIONS, src);
    if (optionsEntry == null) {
      return;
    }
    CslNode options = optionsEntry.getField("value");
    // Without ':options' or with a non-literal value there is nothing to check; only a literal of
    // another kind is reported.
    if (options == null || !options.isType("csl_MapLiteral")) {
      if (options != null && hasKnownStaticType(options)) {
        addReport(reports, "Publication '" + OPTIONS + "' must be a map", options);
      }
      return;
    }
    validateKeyCasing(options, FILE_OPTION_FIELDS, reports, src);
    validateDuplicateKeys(options, reports, src);
    validateOptionalBoolean(options, OVERWRITE, reports, src);
    validateCompression(options, type, reports, src);
    if (CSV.equals(type)) {
      validateCsvOptions(options, reports, src);
    } else {
      validateParquetOptions(options, reports, src);
    }
  }

  @Nullable
  private String validateIncremental(CslNode publication, List<TsLinterReport> reports, String src) {
    CslNode entry = findEntry(publication, INCREMENTAL, src);
    if (entry == null) {
      return NONE;
    }
    String incremental = validateStringValue(entry, INCREMENTAL, reports, src);
    if (incremental != null && !INCREMENTAL_TYPES.contains(incremental)) {
      addReport(reports, "Unsupported incremental mode '" + incremental
              + "'; expected one of: none, append, merge, merge_conditionally",
          entry.getField("value"));
      return null;
    }
    return incremental;
  }

  private void validateCompression(CslNode options, String type, List<TsLinterReport> reports,
      String src) {
    CslNode entry = findEntry(options, COMPRESSION, src);
    if (entry == null) {
      return;
    }
    String compression = validateStringValue(entry, COMPRESSION, reports, src);
    if (compression == null) {
      return;
    }
    Set<String> supported = CSV.equals(type) ? CSV_COMPRESSIONS : PARQUET_COMPRESSIONS;
    // Compared in lowercase, so "GZIP" passes for both formats, while "zip" passes only for csv
    // and "snappy" only for parquet.
    if (!supported.contains(compression.toLowerCase(Locale.ENGLISH))) {
      addReport(reports, "Compression '" + compression + "' is not supported for "
              + type + " publication",
          entry.getField("value"));
    }
  }

  private void validateCsvOptions(CslNode options, List<TsLinterReport> reports, String src) {
    validateOptionalBoolean(options, HEADER, reports, src);
    validateOptionalString(options, NULL_VALUE, reports, src);
    CslNode encodingEntry = findEntry(options, ENCODING, src);
    if (encodingEntry != null) {
      String encoding = validateStringValue(encodingEntry, ENCODING, reports, src);
      // An unknown but well-formed charset name yields false, and an illegally formed name is
      // caught in isSupportedCharset.
      if (encoding != null && !isSupportedCharset(encoding)) {
        addReport(reports, "Unsupported CSV encoding '" + encoding + "'",
            encodingEntry.getField("value"));
      }
    }
    validateCharacterOption(options, DELIMITER, false, reports, src);
    validateCharacterOption(options, QUOTE_CHAR, true, reports, src);
  }

  private void validateParquetOptions(CslNode options, List<TsLinterReport> reports, String src) {
    validatePositiveNumber(options, ROW_GROUP_SIZE, reports, src);
    validatePositiveNumber(options, PAGE_SIZE, reports, src);
  }

  private void validateCharacterOption(CslNode options, String key, boolean allowEmpty,
      List<TsLinterReport> reports, String src) {
    CslNode entry = findEntry(options, key, src);
    if (entry == null) {
      return;
    }
    String value = validateStringValue(entry, key, reports, src);
    if (value == null) {
      return;
    }
    // A blank value is allowed only for the quote character: "" or "  " pass as quote_char, but ""
    // fails as delimiter, and ";;" fails for both.
    boolean valid = (allowEmpty && value.isBlank())
        || value.length() == 1
        || ESCAPED_CHARACTERS.contains(value);
    if (!valid) {
      addReport(reports, "Publication '" + key + "' must contain a single character",
          entry.getField("value"));
    }
  }

  private void validatePositiveNumber(CslNode options, String key, List<TsLinterReport> reports,
      String src) {
    CslNode entry = findEntry(options, key, src);
    if (entry == null) {
      return;
    }
    CslNode value = entry.getField("value");
    if (value == null) {
      return;
    }
    // A unary expression is let through so that text like "-5" can be parsed and reported as not
    // positive.
    if (!value.isType("csl_NumberLiteral") && !value.isType("csl_UnaryExpr")) {
      if (hasKnownStaticType(value)) {
        addReport(reports, "Publication '" + key + "' must be a positive number", value);
      }
      return;
    }
    try {
      // longValue truncates, so "0.5" becomes 0 and "-5" becomes -5, and both are reported as not
      // greater than zero.
      if (new BigDecimal(value.getText(src)).longValue() <= 0) {
        addReport(reports, "Publication '" + key + "' must be greater than zero", value);
      }
    } catch (NumberFormatException ignored) {
      // A unary expression that does not parse as a number is left alone; only an unparsable
      // number literal is reported.
      if (value.isType("csl_NumberLiteral")) {
        addReport(reports, "Publication '" + key + "' must be a positive number", value);
      }
    }
  }

  private void validateExcludedUniqueKeys(CslNode publication, @Nullable List<String> uniqueKey,
      @Nullable List<String> excludeColumns, List<TsLinterReport> reports, String src) {
    if (uniqueKey == null || excludeColumns == null) {
      return;
    }
    // Column names are compared in lowercase: with unique key ["Id"] and exclude columns ["id",
    // "name"] the overlap is [id], listed as spelled in the exclude list.
    Set<String> normalizedUniqueKeys = new HashSet<>();
    uniqueKey.forEach(key -> normalizedUniqueKeys.add(key.toLowerCase(Locale.ENGLISH)));
    List<String> overlap = excludeColumns.stream()
        .filter(column -> normalizedUniqueKeys.contains(column.toLowerCase(Locale.ENGLISH)))
        .toList();
    if (!overlap.isEmpty()) {
      addReport(reports,
          "Publication '" + EXCLUDE_COLUMNS
              + "' must not contain '" + UNIQUE_KEY + "' columns: " + overlap,
          entryValue(publication, EXCLUDE_COLUMNS, src));
    }
  }

  /**
   * Returns the values of a string or list-of-strings property, an empty list for an absent
   * optional property, or null when the value is missing or cannot be resolved statically.
   */
  @Nullable
  private List<String> validateStringList(CslNode map, String key, boolean required,
      CslNode missingReportNode, List<TsLinterReport> reports, String src) {
    CslNode entry = findEntry(map, key, src);
    if (entry == null) {
      if (required) {
        addReport(reports, "Publication '" + key + "' must be present", missingReportNode);
      }
      // A missing required list returns null so that validateExcludedUniqueKeys skips the overlap
      // check; a missing optional list is empty.
      return required ? null : List.of();
    }
    CslNode value = entry.getField("value");
    if (value == null) {
      return null;
    }
    // A single string is accepted and treated as a one-item list.
    if (isString(value)) {
      return List.of(stringValue(value, src));
    }
    if (!value.isType("csl_ListLiteral")) {
      if (hasKnownStaticType(value)) {
        addReport(reports, "Publication '" + key + "' must be a string or a list of strings", value);
      }
      return null;
    }
    List<String> result = new ArrayList<>();
    boolean unresolved = false;
    for (CslNode item : TreeNavigator.collect(value,
        TreeNavigator.Words.assertType("csl_ListLiteral"),
        TreeNavigator.Words.childrenAtField("item"))) {
      // Any item that is not a string literal makes the whole result null, but only a literal of
      // another kind gets a report.
      if (isString(item)) {
        result.add(stringValue(item, src));
      } else {
        if (hasKnownStaticType(item)) {
          addReport(reports, "Publication '" + key + "' must contain only strings", item);
          unresolved = true;
        } else {
          unresolved = true;
        }
      }
    }
    return unresolved ? null : result;
  }

  @Nullable
  private String validateRequiredString(CslNode map, String key, List<TsLinterReport> reports,
      String src) {
    CslNode entry = findEntry(map, key, src);
    if (entry == null) {
      // A missing required key is reported on the whole map node because there is no entry to
      // point at.
      addReport(reports, "Publication '" + key + "' must be present", map);
      return null;
    }
    return validateStringValue(entry, key, reports, src);
  }

  @Nullable
  private String validateOptionalString(CslNode map, String key, List<TsLinterReport> reports,
      String src) {
    CslNode entry = findEntry(map, key, src);
    return entry == null ? null : validateStringValue(entry, key, reports, src);
  }

  @Nullable
  private String validateStringValue(CslNode entry, String key, List<TsLinterReport> reports,
      String src) {
    CslNode value = entry.getField("value");
    if (value == null) {
      return null;
    }
    if (isString(value)) {
      return stringValue(value, src);
    }
    if (hasKnownStaticType(value)) {
      addReport(reports, "Publication '" + key + "' must be a string", value);
    }
    return null;
  }

  private void validateOptionalBoolean(CslNode map, String key, List<TsLinterReport> reports,
      String src) {
    CslNode value = entryValue(map, key, src);
    // A value that is not a literal, such as a reference, is not reported even though it is not a
    // boolean literal.
    if (value != null && !value.isType("csl_BooleanLiteral") && hasKnownStaticType(value)) {
      addReport(reports, "Publication '" + key + "' must be a boolean", value);
    }
  }

  private void validateDuplicateKeys(CslNode map, List<TsLinterReport> reports, String src) {
    Set<String> keys = new HashSet<>();
    for (CslNode keyNode : TreeNavigator.collect(map, TreeNavigator.Words.assertType("csl_MapLiteral"),
        TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue"),
        TreeNavigator.Words.childAtField("key"))) {
      // Keys are compared by exact text, so ':type' and ':Type' do not count as duplicates here;
      // the casing check reports the second one.
      String key = CslNode.getText(keyNode, src);
      if (key != null && !keys.add(key)) {
        addReport(reports, "Duplicate publication property '" + key + "'", keyNode);
      }
    }
  }

  private void validateKeyCasing(CslNode map, Set<String> knownKeys, List<TsLinterReport> reports,
      String src) {
    for (CslNode keyNode : TreeNavigator.collect(map, TreeNavigator.Words.assertType("csl_MapLiteral"),
        TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue"),
        TreeNavigator.Words.childAtField("key"))) {
      String key = CslNode.getText(keyNode, src);
      // For each key, the first known key that equals it ignoring case but differs in spelling is
      // passed to the single-key overload, which reports it.
      knownKeys.stream()
          .filter(known -> key != null && known.equalsIgnoreCase(key) && !known.equals(key))
          .findFirst()
          .ifPresent(known -> validateKeyCasing(keyNode, known, reports, src));
    }
  }

  private void validateKeyCasing(@Nullable CslNode keyNode, String expectedKey,
      List<TsLinterReport> reports, String src) {
    String key = CslNode.getText(keyNode, src);
    // Also used directly for the ':publication' key itself, where the key node may be null.
    if (key != null && expectedKey.equalsIgnoreCase(key) && !expectedKey.equals(key)) {
      addReport(reports,
          "Publication key '" + key + "' must be written as '" + expectedKey + "'",
          keyNode);
    }
  }

  private void addReport(List<TsLinterReport> reports, String message, @Nullable CslNode node) {
    // A null node drops the report, so callers can pass lookup results that may be missing without
    // checking them first.
    if (node != null) {
      reports.add(new TsLinterReport(this, message, node, null));
    }
  }

  // Matches a ':publication' entry of the map literal directly inside a meta declaration.
  private static boolean isPublicationEntry(CslNode node, String src) {
    // The key test runs inside a branch, so navigation continues upward from the entry itself and
    // requires the map's parent to be a meta declaration.
    return TreeNavigator.navigate(node,
        TreeNavigator.Words.assertType("csl_MapLiteralKeyValue"),
        TreeNavigator.Words.branch(
            TreeNavigator.Words.childAtField("key"),
            TreeNavigator.Words.isTextIgnoreCase(src, PUBLICATION)),
        TreeNavigator.Words.UP,
        TreeNavigator.Words.assertType("csl_MapLiteral"),
        TreeNavigator.Words.UP,
        TreeNavigator.Words.assertType("csl_Decl_meta")) != null;
  }

  private static boolean hasEarlierEntry(CslNode entry, String key, String src) {
    for (CslNode sibling : TreeNavigator.collect(entry,
        TreeNavigator.Words.UP,
        TreeNavigator.Words.assertType("csl_MapLiteral"),
        TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue"))) {
      // Scanning stops at this entry, so only preceding siblings count and the first occurrence is
      // never flagged.
      if (sibling == entry) {
        return false;
      }
      if (key.equals(CslNode.getText(sibling.getField("key"), src))) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  private static CslNode findEntry(CslNode map, String key, String src) {
    // The key test sits in a branch, so the result is the key-value entry whose 'value' field
    // callers read; null when no key matches ignoring case.
    return TreeNavigator.navigate(map,
        TreeNavigator.Words.assertType("csl_MapLiteral"),
        TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue"),
        TreeNavigator.Words.branch(
            TreeNavigator.Words.childAtField("key"),
            TreeNavigator.Words.isTextIgnoreCase(src, key)));
  }

  @Nullable
  private static CslNode entryValue(CslNode map, String key, String src) {
    CslNode entry = findEntry(map, key, src);
    return entry == null ? null : entry.getField("value");
  }

  private static boolean isString(CslNode node) {
    return node.isType("csl_StringLiteral") || node.isType("csl_RawStringLiteral");
  }

  private static String stringValue(CslNode node, String src) {
    return CslUtils.unquote(node.getText(src));
  }

  /**
   * Only these literal kinds have a type known without evaluation; any other node type is treated
   * as unknown and is not reported.
   */
  private static boolean hasKnownStaticType(CslNode node) {
    return isString(node)
        || node.isType("csl_NumberLiteral")
        || node.isType("csl_BooleanLiteral")
        || node.isType("csl_NullLiteral")
        || node.isType("csl_ListLiteral")
        || node.isType("csl_MapLiteral");
  }

  private static boolean isSupportedCharset(String encoding) {
    try {
      // Charset.isSupported throws IllegalArgumentException, including its illegal-name subclass,
      // for bad names; such names count as unsupported.
      return Charset.isSupported(encoding);
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

}
