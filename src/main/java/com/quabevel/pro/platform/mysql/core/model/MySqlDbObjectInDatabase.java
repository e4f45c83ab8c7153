/*
 * Adds default override maps and SQL paths to any MySQL object that lives inside a database. Both
 * are computed only from the object's fqn through MySqlSqlPathAndOverridesGenerator.
 */
package com.quabevel.pro.platform.mysql.core.model;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.HasOverrides;
import com.quabevel.pro.platform.api.model.sqlgenerator.HasSqlPath;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

import java.util.Map;

public interface MySqlDbObjectInDatabase extends DbObject, HasOverrides, HasSqlPath, HasDescription {

    /**
     * The reader argument is ignored. The result depends only on getFqn(), so it stays the same
     * for a given object.
     */
    @Override
    default Map<String, Object> getOverrides(MetadataReader reader) {
        return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(getFqn());
    }

    @Override
    default String getSqlPath(MetadataReader metadataReader) {
        return MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseSqlPath(getFqn());
    }
}
