package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.KeyValueNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Builds the {@code sql_mode} tree node shared by the global/session server properties node and
 * the per-trigger SQL mode: a {@code Characteristics} group with the raw value as extra text and
 * each mode flag on its own line. Given a baseline mode, each flag is marked relative to it:
 *
 * <ul>
 *   <li>no mark - present, same as the baseline</li>
 *   <li>{@code +} - added, new in this scope</li>
 *   <li>{@code -} - removed, dropped from the baseline</li>
 * </ul>
 */
public final class MySqlSqlModeNodeUtil {

    private MySqlSqlModeNodeUtil() {
    }

    // Convenience variant for callers with a single mode and no baseline (e.g. per-trigger SQL mode),
    // so no marks are added and flags are shown in their stored order.
    public static NodeBuilder sqlModeNode(String sqlMode) {
        return sqlModeNode("SQL mode", sqlMode, null);
    }

    /**
     * @param label           node label
     * @param sqlMode         the mode shown as the node extra text (rendered untouched)
     * @param baselineSqlMode the mode marks are computed against (pass {@code sqlMode} for no marks,
     *                        or {@code null} to also render in its stored order with no marks)
     * @return the SQL mode node, or {@code null} when the mode is blank
     */
    public static NodeBuilder sqlModeNode(String label, String sqlMode, String baselineSqlMode) {
        // A blank mode yields no node at all, so every caller must accept null.
        if (CommonStringUtils.isBlank(sqlMode)) {
            return null;
        }
        Set<String> flags = splitFlags(sqlMode);
        // No baseline (e.g. per-trigger SQL mode): don't mark, and keep the stored order since nothing
        // is added or removed anyway.
        Set<String> baselineFlags = baselineSqlMode == null ? flags : splitFlags(baselineSqlMode);
        // This mode's flags come first in their stored order, followed by the removed baseline
        // flags in baseline order. For example, "A,B" against "B,C" gives "+ A", "B", "- C". The
        // raw mode stays as the extra text.
        return GroupNode.withLabelAndExtraTextWithoutCount("Characteristics", label, sqlMode,
                Stream.concat(
                                flags.stream()
                                        .map(flag -> baselineFlags.contains(flag) ? flag : "+ " + flag),
                                baselineFlags.stream().filter(flag -> !flags.contains(flag)).map(flag -> "- " + flag)
                        )
                        .map(KeyValueNode::key)
                        .toArray(NodeBuilder[]::new)
        );
    }

    /** True when the flag sets of {@code sqlMode} and {@code baselineSqlMode} differ. */
    public static boolean sqlModeDiffers(String sqlMode, String baselineSqlMode) {
        // Order and duplicates are ignored, and a blank mode equals an empty set. For example,
        // "B,A" against "A,B" gives false.
        return !splitFlags(sqlMode).equals(splitFlags(baselineSqlMode));
    }

    // Split a raw sql mode (e.g. "ONLY_FULL_GROUP_BY,STRICT_TRANS_TABLES") into individual flags in
    // their stored order for the diff.
    private static Set<String> splitFlags(String sqlMode) {
        if (CommonStringUtils.isBlank(sqlMode)) {
            return Set.of();
        }
        // Whitespace around commas is trimmed, and a repeated flag keeps its first position. For
        // example, "A, B,A" gives [A, B].
        return Stream.of(sqlMode.split(","))
                .map(String::trim)
                .collect(LinkedHashSet::new, Set::add, Set::addAll);
    }

}
