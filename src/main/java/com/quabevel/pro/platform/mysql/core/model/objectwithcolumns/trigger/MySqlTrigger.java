/*
 * Represents a trigger as a database object whose fully qualified name is checked against the
 * database, table and trigger categories. The constructor and the static fqn factory both pass
 * names through verifyTriggerFqn, so an object built either way holds a checked name. getOverrides
 * hands that name to the shared MySQL overrides generator.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.sqlgenerator.CreatableWithDdlByServer;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.property.MySqlTriggerProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MySqlTrigger implements DbObject, CreatableWithDdlByServer {
    DbObjectFqn fqn;
    MySqlTriggerProperties properties;

    @Builder(setterPrefix = "with")
    public MySqlTrigger(DbObjectFqn fqn, MySqlTriggerProperties properties) {
        // The builder goes through this constructor, so builder-made instances are verified too.
        this.fqn = verifyTriggerFqn(fqn);
        this.properties = properties;
    }

    @Override
    public Map<String, Object> getOverrides(MetadataReader metadataReader) {
        return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
    }

    public static DbObjectFqn fqn(DbObjectFqn tableFqn, DbObjectName triggerName) {
        // Extends a table's name with one trigger component, then verifies the result.
        return verifyTriggerFqn(tableFqn.append(new FqnComponent(triggerName, EntityCategory.TRIGGERS)));
    }

    private static DbObjectFqn verifyTriggerFqn(DbObjectFqn fqn) {
        // The category arguments follow name order: database, then table, then the trigger itself.
        // The verified name is what gets returned.
        return fqn.verify(
                MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
                MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET,
                EntityCategory.TRIGGERS);
    }
}
