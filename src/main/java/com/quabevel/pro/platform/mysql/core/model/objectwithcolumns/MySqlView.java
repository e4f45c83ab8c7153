/*
 * Models a MySQL view as a MySqlDbObjectWithColumns. It has an fqn and optional properties, and no
 * description. The static fqn factory appends a view component to a database fqn, taking its
 * category from the database's category. Both constructors verify the result.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.MySqlDbObjectWithColumns;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlViewProperties;
import lombok.Builder;
import lombok.Getter;

import javax.annotation.Nullable;

@Getter
public class MySqlView implements MySqlDbObjectWithColumns {
    private final DbObjectFqn fqn;
    /**
     * This may be null, for example when a view is created through the fqn-only constructor.
     */
    @Nullable
    private final MySqlViewProperties properties;

    /**
     * This delegates so that verification happens in only one place.
     */
    public MySqlView(DbObjectFqn fqn) {
        this(fqn, null);
    }

    @Builder(builderClassName = "MySqlViewBuilder", setterPrefix = "with")
    public MySqlView(DbObjectFqn fqn, @Nullable MySqlViewProperties properties) {
        this.fqn = verifyViewFqn(fqn);
        this.properties = properties;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public static DbObjectFqn fqn(DbObjectFqn databaseFqn, DbObjectName viewName) {
        // Under a SYSTEM_DATABASES parent the view becomes SYSTEM_VIEWS. Under any other parent it
        // becomes VIEWS.
        var viewCategory = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES)
                ? EntityCategory.SYSTEM_VIEWS
                : EntityCategory.VIEWS;
        return verifyViewFqn(databaseFqn.append(new FqnComponent(viewName, viewCategory)));
    }

    /**
     * The second component must be in MYSQL_VIEW_CATEGORY_SET. Because of this, a table fqn passed
     * here is checked against the view categories, not the table ones.
     */
    private static DbObjectFqn verifyViewFqn(DbObjectFqn fqn) {
        return fqn.verify(MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
                MySqlEntityCategories.MYSQL_VIEW_CATEGORY_SET);
    }
}
