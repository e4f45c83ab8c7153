/*
 * Provides static builders for user-facing Teradata error and warning texts, each inserting the
 * given column, category, value or class name into a fixed sentence with String.formatted.
 */
package com.quabevel.pro.platform.teradata.core;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

public final class Messages {
    private Messages() {}

    public static String getNullabilityNotResolvedForColumnMessage(DbObjectFqn columnFqn) {
        return "Nullability is not resolved for column %s".formatted(columnFqn);
    }

    public static String getCategoryNotSupportedAsEntityTypeMessage(EntityCategory category) {
        return "Category %s is not supported as a Teradata SQL entity type".formatted(category);
    }

    /**
     * The text block keeps its first line break, while the trailing backslashes join the remaining
     * lines into one, giving two lines before the value is substituted.
     */
    public static String getPeriodWithTimeZoneMissingZoneMessage(String value) {
        return """
            PERIOD WITH TIME ZONE value is missing time zone information: %s.
            The Teradata JDBC driver renders these values without offset on display, \
            so output values cannot be re-inserted as input until the driver is fixed.""".formatted(value);
    }

    public static String getFailedToExtractPeriodBoundsMessage(String driverClassName) {
        return "Failed to extract PERIOD bound values via reflection from driver struct of type %s".formatted(driverClassName);
    }

    /**
     * The column name is inserted inside single quotes, as it is in the next message.
     */
    public static String getDuplicatePrimaryIndexColumnMessage(String columnName) {
        return "Primary index columns must be distinct; '%s' is listed more than once.".formatted(columnName);
    }

    public static String getPrimaryIndexColumnNotInSchemaMessage(String columnName) {
        return "Primary index column '%s' is not in the staged schema; pick a column from the data to be inserted."
                .formatted(columnName);
    }
}
