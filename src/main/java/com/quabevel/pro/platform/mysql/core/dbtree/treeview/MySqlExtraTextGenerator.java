/*
 * Builds the short descriptive text shown beside MySQL columns, indexes, keys and triggers in the
 * tree view. Column text joins the data type, the nullability and any default value. Index,
 * primary-key and unique-key text all go through formatKeyParts, which renders each part as either
 * an expression or a column name (with an optional prefix length) and adds an order suffix when
 * the order is not ascending. Trigger text puts the timing and the event in parentheses.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.treeview;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.index.Index;
import com.quabevel.pro.platform.api.model.index.IndexColumn;
import com.quabevel.pro.platform.commonapi.model.OrderType;
import com.quabevel.pro.platform.commonapi.util.FormatUtil;
import com.quabevel.pro.platform.core.dbtree.treeview.BaseExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlPrimaryKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlUniqueKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndexColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.MySqlTrigger;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.property.MySqlTriggerProperties;

import java.util.List;
import java.util.stream.Collectors;

public class MySqlExtraTextGenerator extends BaseExtraTextGenerator {

    @Override
    public String getColumnExtraText(Column column) {
        // The empty separator concatenates the pieces directly, so any spacing has to come from
        // the pieces themselves; formatPreparedDefault adds its own leading space, giving for
        // example " DEFAULT 0".
        return CommonStringUtils.joinIfNotBlank("",
            formatDataType(column.getDataType()),
            FormatUtil.formatNullable(column.isNullable()),
            formatPreparedDefault(column.getDefaultValue()));
    }

    /**
     * Only DESC changes the result, by appending " DESC" to the column text; ASC and a null order
     * both return the plain column text.
     */
    public String getKeyPartColumnExtraText(Column column, MySqlIndexColumn keyPart) {
        String columnExtraText = getColumnExtraText(column);
        if (keyPart.getOrderType() != OrderType.DESC) {
            return columnExtraText;
        }
        return CommonStringUtils.joinIfNotBlank(" ", columnExtraText, OrderType.DESC.name());
    }

    @Override
    public String getIndexExtraText(Index index) {
        // Example: parts a and b, with b descending, give "(a, b DESC)".
        return "(%s)".formatted(formatKeyParts(index.getIndexColumns()));
    }

    public String getPrimaryKeyExtraText(MySqlPrimaryKey primaryKey) {
        // Example: key parts id and code give "(PK: id, code)".
        return "(PK: %s)".formatted(formatKeyParts(primaryKey.getKeyParts()));
    }

    public String getUniqueKeyExtraText(MySqlUniqueKey uniqueKey) {
        return "(%s)".formatted(formatKeyParts(uniqueKey.getKeyParts()));
    }

    /**
     * An empty part list gives an empty string, so the callers produce "()" or "(PK: )".
     */
    private static String formatKeyParts(List<? extends IndexColumn> keyParts) {
        return keyParts.stream()
            .map(MySqlExtraTextGenerator::formatIndexColumn)
            .collect(Collectors.joining(", "));
    }

    public String getTriggerExtraText(MySqlTrigger trigger) {
        MySqlTriggerProperties props = trigger.getProperties();
        // Example: timing BEFORE and event INSERT give "(BEFORE INSERT)".
        return "(%s)".formatted(
            CommonStringUtils.joinIfNotBlank(" ", props.getTiming(), props.getEvent())
        );
    }

    private static String formatIndexColumn(IndexColumn indexColumn) {
        // An expression part is shown as its expression text with no column name or prefix length.
        String text = indexColumn.isExpression() ? indexColumn.getExpression() : formatKeyPartColumn(indexColumn);
        OrderType orderType = indexColumn.getOrderType();
        // Unlike getKeyPartColumnExtraText, any non-null order other than ASC is appended here,
        // not only DESC.
        return orderType != null && orderType != OrderType.ASC ? "%s %s".formatted(text, orderType.name()) : text;
    }

    private static String formatKeyPartColumn(IndexColumn indexColumn) {
        String columnName = indexColumn.getColumnName().getName();
        // The prefix length is only available on MySqlIndexColumn; for example, column name with
        // prefix 10 gives "name(10)".
        if (indexColumn instanceof MySqlIndexColumn mySqlIndexColumn && mySqlIndexColumn.getPrefixLength() != null) {
            return "%s(%d)".formatted(columnName, mySqlIndexColumn.getPrefixLength());
        }
        return columnName;
    }

    private static String formatPreparedDefault(String defaultValue) {
        // A blank default becomes an empty string, which joinIfNotBlank then skips.
        return CommonStringUtils.isBlank(defaultValue) ? "" : " DEFAULT " + defaultValue;
    }
}
