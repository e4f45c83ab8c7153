/*
 * Reads platform properties out of parsed CSL map literals and appends linter reports when a
 * property is missing, has the wrong literal type, repeats or breaks a limit. Lookups go through
 * entry, which walks a map's key-value children and matches keys ignoring case after staticMapKey
 * turns string or keyword keys into plain text. The typed getters share one pattern: an absent key
 * returns null and is reported only when required. A wrong type is reported only when the value is
 * a known non-null literal, so dynamic expressions pass without a report.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslUtils;
import com.cynerix.treesitter.jni.TSPoint;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

final class CslLintingPublicationConfigValidationUtils {

    private CslLintingPublicationConfigValidationUtils() {
    }

    /**
     * Checks a free-form properties map: keys must be static strings or keywords and unique
     * ignoring case, and every nested value is walked for null literals. Example: keys "Region"
     * and :region in one map give a duplicate report on the second key.
     */
    static void validateRuntimeMap(
        final CslNode map,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        // Holds the lower-cased keys already seen in this map only; nested maps get their own set
        // through the recursion.
        final Set<String> keys = new HashSet<>();
        for (final CslNode entry : entries(map)) {
            final CslNode key = entry.getField("key");
            final String text = staticMapKey(key, src);
            if (text != null) {
                // Set.add returns false for a repeat, so the first occurrence stays unreported and
                // each later one is flagged.
                if (!keys.add(text.toLowerCase(Locale.ENGLISH))) {
                    report(rule, reports, "Duplicate platform property '" + text + "'", key);
                }
            } else if (key != null && hasKnownStaticType(key)) {
                report(rule, reports, "Platform property keys must be strings or keywords", key);
            }
            validateRuntimeValue(entry.getField("value"), src, rule, reports);
        }
    }

    /**
     * Returns the map literal stored under key, or null when it is absent or not a map; a dynamic
     * expression or a null literal also gives null but no report.
     */
    @Nullable
    static CslNode map(
        final CslNode parent,
        final String key,
        final boolean required,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode entry = entry(parent, key, src);
        if (entry == null) {
            // Absence is reported only for required properties, and at missingReportNode rather
            // than at any node of the map.
            if (required) {
                reportMissingProperty(
                    rule,
                    reports,
                    "Platform property '" + key + "' must be present",
                    missingReportNode
                );
            }
            return null;
        }
        final CslNode value = entry.getField("value");
        if (value == null || !value.isType("csl_MapLiteral")) {
            reportWrongStaticType(value, "Platform property '" + key + "' must be a map", rule, reports);
            return null;
        }
        return value;
    }

    /**
     * Returns the unquoted text under key; with nonBlank, text that is empty or whitespace only is
     * reported at the value and dropped as null.
     */
    @Nullable
    static String string(
        final CslNode parent,
        final String key,
        final boolean required,
        final boolean nonBlank,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode entry = entry(parent, key, src);
        if (entry == null) {
            if (required) {
                reportMissingProperty(
                    rule,
                    reports,
                    "Platform property '" + key + "' must be present",
                    missingReportNode
                );
            }
            return null;
        }
        final CslNode value = entry.getField("value");
        if (!isString(value)) {
            reportWrongStaticType(value, "Platform property '" + key + "' must be a string", rule, reports);
            return null;
        }
        final String result = CslUtils.unquote(value.getText(src));
        if (nonBlank && result.isBlank()) {
            report(rule, reports, "Platform property '" + key + "' must not be blank", value);
            return null;
        }
        return result;
    }

    /**
     * Reads key as an optional string and accepts it when it equals one of accepted ignoring case,
     * returning the text as written: "RANGE" passes against range and hash and comes back as
     * "RANGE". An unsupported value is reported at the value node and gives null.
     */
    @Nullable
    static String enumValue(
        final CslNode parent,
        final String key,
        final Set<String> accepted,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final String value = string(parent, key, false, false, parent, src, rule, reports);
        if (value != null && accepted.stream().noneMatch(candidate -> candidate.equalsIgnoreCase(value))) {
            report(
                rule,
                reports,
                "Unsupported value '" + value + "' for platform property '" + key + "'",
                value(parent, key, src)
            );
            return null;
        }
        return value;
    }

    /**
     * Returns the parsed boolean, or null when the key is absent or holds anything but a boolean
     * literal; absence is never reported.
     */
    @Nullable
    static Boolean bool(
        final CslNode parent,
        final String key,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode value = value(parent, key, src);
        if (value == null) {
            return null;
        }
        if (value.isType("csl_BooleanLiteral")) {
            // Boolean.valueOf yields true only for the text true ignoring case, and false for any
            // other text.
            return Boolean.valueOf(value.getText(src));
        }
        reportWrongStaticType(value, "Platform property '" + key + "' must be a boolean", rule, reports);
        return null;
    }

    /**
     * Returns the number node itself, not a parsed value; a number literal or a unary expression
     * such as -5 counts as a number, so callers needing the value must read its text.
     */
    @Nullable
    static CslNode number(
        final CslNode parent,
        final String key,
        final boolean required,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode entry = entry(parent, key, src);
        if (entry == null) {
            if (required) {
                reportMissingProperty(
                    rule,
                    reports,
                    "Platform property '" + key + "' must be present",
                    missingReportNode
                );
            }
            return null;
        }
        final CslNode value = entry.getField("value");
        if (value == null || (!value.isType("csl_NumberLiteral") && !value.isType("csl_UnaryExpr"))) {
            reportWrongStaticType(value, "Platform property '" + key + "' must be a number", rule, reports);
            return null;
        }
        return value;
    }

    @Nullable
    static List<CslNode> stringList(
        final CslNode parent,
        final String key,
        final boolean required,
        final boolean notEmpty,
        final int maxSize,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        return stringList(
            parent,
            key,
            required,
            notEmpty,
            maxSize,
            false,
            missingReportNode,
            src,
            rule,
            reports
        );
    }

    /**
     * Same as stringList, but items past maxSize are reported on the string's inner range as
     * computed by reportStringContent.
     */
    @Nullable
    static List<CslNode> stringListWithContentLimit(
        final CslNode parent,
        final String key,
        final boolean required,
        final boolean notEmpty,
        final int maxSize,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        return stringList(
            parent,
            key,
            required,
            notEmpty,
            maxSize,
            true,
            missingReportNode,
            src,
            rule,
            reports
        );
    }

    /**
     * Returns the list items, or null when the key is absent, the value is not a list literal, or
     * any item is not a string literal; an empty list or too many items are reported but still
     * return the items.
     */
    @Nullable
    private static List<CslNode> stringList(
        final CslNode parent,
        final String key,
        final boolean required,
        final boolean notEmpty,
        final int maxSize,
        final boolean reportLimitAtContent,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode entry = entry(parent, key, src);
        if (entry == null) {
            if (required) {
                reportMissingProperty(
                    rule,
                    reports,
                    "Platform property '" + key + "' must be present",
                    missingReportNode
                );
            }
            return null;
        }
        final CslNode list = entry.getField("value");
        if (list == null || !list.isType("csl_ListLiteral")) {
            reportWrongStaticType(list, "Platform property '" + key + "' must be a list of strings", rule, reports);
            return null;
        }
        final List<CslNode> items = listItems(list);
        // Emptiness is reported yet does not stop the item checks or change the result.
        if (notEmpty && items.isEmpty()) {
            report(rule, reports, "Platform property '" + key + "' must not be empty", list);
        }
        boolean valid = true;
        for (int i = 0; i < items.size(); i++) {
            final CslNode item = items.get(i);
            if (!isStringListItem(item, key, rule, reports)) {
                valid = false;
            }
            // A maxSize of zero or less disables the limit; otherwise every item from index
            // maxSize on is flagged, so with maxSize 4 and six items the fifth and sixth each get
            // a report.
            if (maxSize > 0 && i >= maxSize) {
                reportStringListLimit(item, key, maxSize, reportLimitAtContent, rule, reports);
            }
        }
        // A dynamic item fails the string check without a report, yet still makes the whole result
        // null.
        return valid ? items : null;
    }

    /**
     * True only for string or raw string literals; reports the item when it is some other known
     * non-null literal.
     */
    private static boolean isStringListItem(
        final CslNode item,
        final String key,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        if (isString(item)) {
            return true;
        }
        if (isReportableStaticType(item)) {
            report(rule, reports, "Platform property '" + key + "' must contain only strings", item);
        }
        return false;
    }

    private static void reportStringListLimit(
        final CslNode item,
        final String key,
        final int maxSize,
        final boolean reportLimitAtContent,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final String message = "Platform property '" + key + "' accepts at most " + maxSize + " values";
        if (reportLimitAtContent) {
            reportStringContent(rule, reports, message, item);
        } else {
            report(rule, reports, message, item);
        }
    }

    /**
     * Returns only the map items of the list; other known literals are reported, and dynamic or
     * null items are dropped silently. The result can be empty but is non-null whenever the list
     * literal exists.
     */
    @Nullable
    static List<CslNode> mapList(
        final CslNode parent,
        final String key,
        final boolean required,
        final CslNode missingReportNode,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode entry = entry(parent, key, src);
        if (entry == null) {
            if (required) {
                reportMissingProperty(
                    rule,
                    reports,
                    "Platform property '" + key + "' must be present",
                    missingReportNode
                );
            }
            return null;
        }
        final CslNode list = entry.getField("value");
        if (list == null || !list.isType("csl_ListLiteral")) {
            reportWrongStaticType(list, "Platform property '" + key + "' must be a list of maps", rule, reports);
            return null;
        }
        final List<CslNode> result = new ArrayList<>();
        for (final CslNode item : listItems(list)) {
            if (item.isType("csl_MapLiteral")) {
                result.add(item);
            } else if (isReportableStaticType(item)) {
                report(rule, reports, "Platform property '" + key + "' must contain only maps", item);
            }
        }
        return result;
    }

    /**
     * Checks that an optional map under key holds only string values; its keys are not checked,
     * and a non-map value is handled by map.
     */
    static void mapStringValues(
        final CslNode parent,
        final String key,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        final CslNode options = map(parent, key, false, parent, src, rule, reports);
        if (options == null) {
            return;
        }
        for (final CslNode entry : entries(options)) {
            final CslNode value = entry.getField("value");
            if (!isString(value)) {
                reportWrongStaticType(value, "Platform property '" + key + "' values must be strings", rule, reports);
            }
        }
    }

    static boolean hasEntry(final CslNode map, final String key, final String src) {
        return entry(map, key, src) != null;
    }

    /**
     * True for any node outside the literal kinds hasKnownStaticType lists, such as an identifier
     * or a call.
     */
    static boolean isDynamic(final CslNode node) {
        return !hasKnownStaticType(node);
    }

    @Nullable
    static CslNode entryKey(final CslNode map, final String key, final String src) {
        final CslNode entry = entry(map, key, src);
        return entry == null ? null : entry.getField("key");
    }

    @Nullable
    static CslNode value(final CslNode map, final String key, final String src) {
        final CslNode entry = entry(map, key, src);
        return entry == null ? null : entry.getField("value");
    }

    /**
     * Finds the first entry whose static key equals key ignoring case; entries with dynamic keys
     * never match, and later duplicates are never returned.
     */
    @Nullable
    static CslNode entry(final CslNode map, final String key, final String src) {
        for (final CslNode entry : entries(map)) {
            final String entryKey = staticMapKey(entry.getField("key"), src);
            if (entryKey != null && entryKey.equalsIgnoreCase(key)) {
                return entry;
            }
        }
        return null;
    }

    static List<CslNode> entries(final CslNode map) {
        return TreeNavigator.collect(
            map,
            TreeNavigator.Words.assertType("csl_MapLiteral"),
            TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue")
        );
    }

    static List<CslNode> listItems(final CslNode list) {
        return TreeNavigator.collect(
            list,
            TreeNavigator.Words.assertType("csl_ListLiteral"),
            TreeNavigator.Words.childrenAtField("item")
        );
    }

    /**
     * Returns a key's plain text: a keyword loses its leading colon, so :region becomes region, a
     * string is unquoted, and any other node or null gives null.
     */
    @Nullable
    static String staticMapKey(@Nullable final CslNode key, final String src) {
        if (key == null) {
            return null;
        }
        final String text = key.getText(src);
        if (key.isType("csl_KeywordLiteral")) {
            return text.startsWith(":") ? text.substring(1) : text;
        }
        return isString(key) ? CslUtils.unquote(text) : null;
    }

    /**
     * Adds a report spanning the node; a null node drops the report, which lets callers pass
     * lookups that may come back null.
     */
    static void report(
        final TsLinterRule rule,
        final List<TsLinterReport> reports,
        final String message,
        @Nullable final CslNode node
    ) {
        if (node != null) {
            reports.add(new TsLinterReport(rule, message, node, null));
        }
    }

    /**
     * Reports a missing property on the map that should contain it. When navigating from that node
     * as a map literal up to a list literal yields null, the report covers the node itself;
     * otherwise the range is extended two columns and two bytes past the map's end.
     */
    static void reportMissingProperty(
        final TsLinterRule rule,
        final List<TsLinterReport> reports,
        final String message,
        @Nullable final CslNode structureNode
    ) {
        if (structureNode == null) {
            return;
        }
        if (TreeNavigator.navigate(
            structureNode,
            TreeNavigator.Words.assertType("csl_MapLiteral"),
            TreeNavigator.Words.UP,
            TreeNavigator.Words.assertType("csl_ListLiteral")
        ) == null) {
            report(rule, reports, message, structureNode);
            return;
        }
        // Keeps the start point and moves only the end, on the same end row; a map ending at
        // column 30 gives a range ending at column 32.
        final TSPoint end = structureNode.getEndPoint();
        final TSRange range = new TSRange(
            structureNode.getStartPoint(),
            new TSPoint(end.row, end.column + 2),
            structureNode.getStartByte(),
            structureNode.getEndByte() + 2
        );
        reports.add(new TsLinterReport(rule, message, range, null));
    }

    /**
     * Reports on a string's content: the range skips two columns and two bytes at each end, so a
     * string spanning columns 10 to 20 is reported from 12 to 18. Non-strings fall back to the
     * whole node.
     */
    private static void reportStringContent(
        final TsLinterRule rule,
        final List<TsLinterReport> reports,
        final String message,
        final CslNode stringNode
    ) {
        if (!isString(stringNode)) {
            report(rule, reports, message, stringNode);
            return;
        }
        final TSPoint start = stringNode.getStartPoint();
        final TSPoint end = stringNode.getEndPoint();
        final TSRange range = new TSRange(
            new TSPoint(start.row, start.column + 2),
            new TSPoint(end.row, end.column - 2),
            stringNode.getStartByte() + 2,
            stringNode.getEndByte() - 2
        );
        reports.add(new TsLinterReport(rule, message, range, null));
    }

    /**
     * Recurses through maps and lists under a runtime map; a null literal is reported at any
     * depth, and all other values, dynamic ones included, are accepted.
     */
    private static void validateRuntimeValue(
        @Nullable final CslNode value,
        final String src,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        if (value == null) {
            return;
        }
        if (value.isType("csl_MapLiteral")) {
            validateRuntimeMap(value, src, rule, reports);
        } else if (value.isType("csl_ListLiteral")) {
            for (final CslNode item : listItems(value)) {
                validateRuntimeValue(item, src, rule, reports);
            }
        } else if (value.isType("csl_NullLiteral")) {
            report(rule, reports, "Platform property values cannot be null", value);
        }
    }

    /**
     * Reports only known non-null literals of the wrong type; null values, null literals and
     * dynamic expressions produce nothing.
     */
    private static void reportWrongStaticType(
        @Nullable final CslNode value,
        final String message,
        final TsLinterRule rule,
        final List<TsLinterReport> reports
    ) {
        if (value != null && isReportableStaticType(value)) {
            report(rule, reports, message, value);
        }
    }

    private static boolean isString(@Nullable final CslNode value) {
        return value != null
            && (value.isType("csl_StringLiteral") || value.isType("csl_RawStringLiteral"));
    }

    private static boolean isReportableStaticType(final CslNode value) {
        return hasKnownStaticType(value) && !value.isType("csl_NullLiteral");
    }

    /**
     * Lists every node type treated as a static literal; a unary expression counts, so negative
     * numbers are static.
     */
    private static boolean hasKnownStaticType(final CslNode value) {
        return isString(value)
            || value.isType("csl_KeywordLiteral")
            || value.isType("csl_NumberLiteral")
            || value.isType("csl_UnaryExpr")
            || value.isType("csl_BooleanLiteral")
            || value.isType("csl_NullLiteral")
            || value.isType("csl_ListLiteral")
            || value.isType("csl_MapLiteral");
    }
}
