/*
 * Builds the short text a tree shows beside a database object. getExtraText picks the object's
 * kind by its runtime type and hands it to one public method per kind. Columns show their
 * formatted type and nullability, indexes their column list, and foreign keys and referencing keys
 * an arrow between two column lists. Check constraints show their definition. Each per-kind method
 * is public or protected, so a platform subclass can replace one kind's text and keep the rest.
 */
package com.quabevel.pro.platform.core.dbtree.treeview;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.constraint.CheckConstraint;
import com.quabevel.pro.platform.api.model.constraint.foreignkey.ForeignKey;
import com.quabevel.pro.platform.api.model.constraint.foreignkey.ReferencedBy;
import com.quabevel.pro.platform.api.model.index.Index;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeUtils;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.util.FormatUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The text shown beside tree nodes, such as a column's type; platforms override what they show
 * differently.
 */
public class BaseExtraTextGenerator {

    /**
     * The extra text of any object, or null for objects that have none.
     */
    public String getExtraText(DbObject dbObject) {
        // A pattern switch on a null object throws NullPointerException rather than reaching
        // default; unlisted kinds, such as tables, get null.
        return switch (dbObject) {
            case Column column -> getColumnExtraText(column);
            case Index index -> getIndexExtraText(index);
            case ForeignKey foreignKey -> getForeignKeyExtraText(foreignKey);
            case ReferencedBy referencedBy -> getReferencedByExtraText(referencedBy);
            case CheckConstraint checkConstraint -> getCheckConstraintExtraText(checkConstraint);
            default -> null;
        };
    }

    public String getColumnExtraText(Column column) {
        // A column with no data type contributes an empty type part, so only the nullability text
        // is left to join.
        return CommonStringUtils.joinIfNotBlank("", formatDataType(column.getDataType()),
                FormatUtil.formatNullable(column.isNullable()));
    }

    public String getIndexExtraText(Index index) {
        // An expression entry shows the expression itself, so an index on id and lower(email)
        // reads "(id, lower(email))".
        return "(%s)".formatted(index.getIndexColumns().stream()
                .map(column -> column.isExpression() ? column.getExpression() : column.getColumnName().getName())
                .collect(Collectors.joining(", ")));
    }

    /**
     * For example "(customer_id) -> customers(id)".
     */
    public String getForeignKeyExtraText(ForeignKey foreignKey) {
        return "(%s) -> %s(%s)".formatted(names(foreignKey.getColumns()),
                foreignKey.getReferencedTableFqn().getNameOrThrow(), names(foreignKey.getReferencedColumns()));
    }

    /**
     * For example "(id) <- orders(customer_id)".
     */
    public String getReferencedByExtraText(ReferencedBy referencedBy) {
        return "(%s) <- %s(%s)".formatted(names(referencedBy.getColumns()),
                referencedBy.getReferencedByTableFqn().getNameOrThrow(), names(referencedBy.getReferencedByColumns()));
    }

    public String getCheckConstraintExtraText(CheckConstraint checkConstraint) {
        return checkConstraint.getDefinition();
    }

    /**
     * Platforms override this to print types their own way; a null type yields an empty string.
     */
    protected String formatDataType(BaseDataType dataType) {
        return dataType == null ? "" : DataTypeUtils.defaultFormatDataType(dataType);
    }

    /**
     * Uses each name as written; an empty list gives an empty string, so the text shows "()".
     */
    private static String names(List<DbObjectName> names) {
        return names.stream().map(DbObjectName::getName).collect(Collectors.joining(", "));
    }
}
