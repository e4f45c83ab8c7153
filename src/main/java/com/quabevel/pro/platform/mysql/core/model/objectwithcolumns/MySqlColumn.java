/*
 * Models one column of a MySQL table or view. It stores its verified fqn, its position, its data
 * type, whether it is nullable and its default. The static fqn factory builds the column name
 * under a parent fqn. The constructor verifies the result against a three-level category rule:
 * database, then object with columns, then column.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;
import lombok.Builder;
import lombok.Getter;

import java.util.Map;

@Getter
public class MySqlColumn implements Column, HasDescription {
    private final DbObjectFqn fqn;
    private final String description;
    /**
     * This is stored exactly as given. The constructor does not check it against the positions of
     * other columns.
     */
    private final int position;
    // it has type which represent type name in the reference set of data types
    private final BaseDataType dataType;
    private final boolean nullable;
    private final String defaultValue;
    /**
     * This is kept as a separate flag next to defaultValue. The constructor does not derive one
     * from the other.
     */
    private final boolean defaultGenerated;

    @Builder(toBuilder = true, builderClassName = "MySqlColumnBuilder", setterPrefix = "with")
    public MySqlColumn(DbObjectFqn fqn, String description, int position, BaseDataType dataType, boolean nullable,
            String defaultValue, boolean defaultGenerated) {
        // Verification runs on every construction, including copies made through toBuilder.
        this.fqn = verifyColumnFqn(fqn);
        this.description = description;
        this.position = position;
        this.dataType = dataType;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.defaultGenerated = defaultGenerated;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    public static DbObjectFqn fqn(DbObjectFqn parentFqn, DbObjectName columnName) {
        // The appended component is always tagged TABLE_COLUMNS, whether the parent is a table or
        // a view.
        return verifyColumnFqn(parentFqn.append(new FqnComponent(columnName, EntityCategory.TABLE_COLUMNS)));
    }

    @Override
    public Map<String, Object> getOverrides(MetadataReader reader) {
        return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(getFqn());
    }

    /**
     * The fqn has three levels. Its first component must fall in the database set, its second in
     * the object-with-columns set, and its last must be TABLE_COLUMNS.
     */
    private static DbObjectFqn verifyColumnFqn(DbObjectFqn fqn) {
        return fqn.verify(MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
                MySqlEntityCategories.MYSQL_OBJECT_WITH_COLUMNS_CATEGORY_SET, EntityCategory.TABLE_COLUMNS);
    }
}
