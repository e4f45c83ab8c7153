/*
 * Builds the server node: a group that always holds the product version, then the server
 * properties read through the context's reader. If that read throws, the failure is logged and the
 * node keeps only the version. The global and session scopes each become an expanded
 * "Characteristics" group. The session scope is compared with the global one, so its labels carry
 * "+", "-" or "*" markers. The global scope is compared with itself, so it is never marked. The
 * SQL mode uses a flag-set comparison from `MySqlSqlModeNodeUtil` rather than plain string
 * equality.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import static com.quabevel.pro.platform.api.dbtree.node.KeyValueNode.kv;
import static com.quabevel.pro.platform.commonapi.util.FormatUtil.formatWithThousandSeparators;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlLowerCaseTableNames;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlScopedServerProperties;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlServerProperties;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static utility class with a private constructor; the only state is the logger.
 */
public final class MySqlServerViewBuilderHelper {

    private static final Logger log = LoggerFactory.getLogger(MySqlServerViewBuilderHelper.class);

    private MySqlServerViewBuilderHelper() {
    }

    /**
     * The version comes from the connected product and not from the properties read, so it is
     * shown even when that read fails.
     */
    public static NodeBuilder serverNode(EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx) {
        ConnectedProduct product = ctx.getReader().getConnectedProduct();
        GroupNode serverNode = GroupNode.withoutCount(EntityCategory.SERVERS,
                kv("Version", product.getDatabaseProductVersion())
        );
        addServerProperties(serverNode, ctx);
        return serverNode;
    }

    private static void addServerProperties(
            GroupNode serverNode,
            EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator> ctx
    ) {
        MySqlServerProperties props;
        // Catches any `Exception`, so an error reading the properties affects only the property
        // rows and not the server node.
        try {
            props = ctx.getReader().readServerProperties();
        } catch (Exception e) {
            // Don't fail the whole server node if the properties can't be read.
            log.warn("Failed to read the MySQL server properties for the server node", e);
            return;
        }
        serverNode.add(
                kv("Distribution", props.getVersionComment()),
                kv("Lower case table names",
                        toUi(props.getLowerCaseTableNames())),
                kv("System time zone", props.getSystemTimeZone())
        );
        // The session scope is diffed against the global values, so session overrides are highlighted.
        serverNode.add(
                scopedPropertiesNode("Global", props.getGlobal(), null),
                scopedPropertiesNode("Session", props.getSession(), props.getGlobal())
        );
    }

    /**
     * Returns null when the scope is missing. Without a baseline the scope is compared with
     * itself, so every value equals its reference and no label gets a marker.
     */
    private static NodeBuilder scopedPropertiesNode(
            String label,
            MySqlScopedServerProperties props,
            MySqlScopedServerProperties baseline
    ) {
        if (props == null) return null;
        MySqlScopedServerProperties reference = baseline != null ? baseline : props;
        // Computed once and used both for the group's changed flag and for the SQL mode label.
        // Flags are compared as sets, so "A,B" against "B,A" counts as unchanged even though the
        // strings differ.
        boolean sqlModeModified = MySqlSqlModeNodeUtil.sqlModeDiffers(props.getSqlMode(), reference.getSqlMode());
        // Any one differing property marks the whole scope label, for example "* Session" when the
        // session character set differs from the global one.
        boolean changed = isChanged(props.getCharacterSet(), reference.getCharacterSet())
                || isChanged(props.getCollation(), reference.getCollation())
                || isChanged(props.getDefaultStorageEngine(), reference.getDefaultStorageEngine())
                || isChanged(props.getMaxAllowedPacket(), reference.getMaxAllowedPacket())
                || isChanged(props.getRequirePrimaryKey(), reference.getRequirePrimaryKey())
                || sqlModeModified
                || isChanged(props.getTimeZone(), reference.getTimeZone());
        // Max allowed packet is built with `kv` directly rather than `scopedKv` because its shown
        // value must first go through the thousand-separator formatter.
        return GroupNode.withLabelExpandedByDefaultWithoutCount("Characteristics", markedLabel(label, changed),
                scopedKv("Character set", props.getCharacterSet(), reference.getCharacterSet()),
                scopedKv("Collation", props.getCollation(), reference.getCollation()),
                scopedKv("Default storage engine", props.getDefaultStorageEngine(), reference.getDefaultStorageEngine()),
                kv(markedLabel("Max allowed packet", props.getMaxAllowedPacket(), reference.getMaxAllowedPacket()),
                        formatWithThousandSeparators(shownValue(props.getMaxAllowedPacket(), reference.getMaxAllowedPacket()))),
                scopedKv("Require primary key", props.getRequirePrimaryKey(), reference.getRequirePrimaryKey()),
                MySqlSqlModeNodeUtil.sqlModeNode(
                        markedLabel("SQL mode", props.getSqlMode(), reference.getSqlMode(), sqlModeModified),
                        shownValue(props.getSqlMode(), reference.getSqlMode()),
                        props.getSqlMode() != null ? reference.getSqlMode() : null
                ),
                scopedKv("Time zone", props.getTimeZone(), reference.getTimeZone())
        );
    }

    // Key value node showing this scope's value (falling back to the baseline value) with the diff
    // marker on the key label.
    private static NodeBuilder scopedKv(String label, Object value, Object baselineValue) {
        return kv(markedLabel(label, value, baselineValue), shownValue(value, baselineValue));
    }

    // Diff marker computed from the values instead of a precomputed flag.
    private static String markedLabel(String label, Object value, Object baselineValue) {
        return markedLabel(label, value, baselineValue, !Objects.equals(value, baselineValue));
    }

    /**
     * Null checks come before the `modified` flag. Both values null gives the bare label, a null
     * value gives "- ", a null baseline gives "+ ", and otherwise the flag decides between "* "
     * and no marker.
     */
    private static String markedLabel(String label, Object value, Object baselineValue, boolean modified) {
        if (value == null && baselineValue == null) {
            return label;
        }
        if (value == null) {
            // Removed relative to the baseline scope
            return "- " + label;
        }
        if (baselineValue == null) {
            // Added relative to the baseline scope
            return "+ " + label;
        }
        return markedLabel(label, modified);
    }

    private static String markedLabel(String label, boolean modified) {
        // Prefix a '*' marker when the value differs from the baseline.
        if (!modified) {
            return label;
        }
        return "* " + label;
    }

    /**
     * Falling back to the baseline lets a scope with no value of its own still show the effective
     * value, while its label carries the "-" marker.
     */
    private static <T> T shownValue(T value, T baselineValue) {
        // Show this scope's value, falling back to the baseline value when it is null.
        return value != null ? value : baselineValue;
    }

    private static boolean isChanged(Object value, Object baselineValue) {
        return !Objects.equals(value, baselineValue);
    }

    /**
     * Returns null for a null mode so the row is shown without a value. The switch has no default,
     * so it must cover each constant of the enum.
     */
    private static String toUi(MySqlLowerCaseTableNames mode) {
        if (mode == null) return null;
        return switch (mode) {
            case CASE_SENSITIVE -> "Stored as given, compared case-sensitively";
            case LOWERCASE -> "Stored lowercased, compared case-insensitively";
            case CASE_INSENSITIVE -> "Stored as given, compared case-insensitively";
        };
    }
}
