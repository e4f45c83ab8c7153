/*
 * Models one column of a dataset as a read-only schema element: it reports its name path,
 * description, position, type and nullability, but never a default value or permission to insert
 * or update. Every path, whether given to the constructor or built by the static fqn helper, goes
 * through verifyColumnFqn, which checks it against the space, project, folder, dataset, column
 * category sequence. Its override values come from the first two path components, through the
 * shared generator.
 */
package com.quabevel.pro.platform.foundry.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;
import com.quabevel.pro.platform.foundry.core.sql.FoundrySqlPathAndOverridesGenerator;

import java.util.Map;

public class FoundryColumn implements Column, HasDescription {
    private final DbObjectFqn fqn;
    private final String description;
    private final int position;
    private final BaseDataType dataType;
    private final boolean nullable;

    public FoundryColumn(DbObjectFqn fqn, String description, int position, BaseDataType dataType, boolean nullable) {
        // The path is checked before any field is set, so an instance is always built on a
        // verified path.
        this.fqn = verifyColumnFqn(fqn);
        this.description = description;
        this.position = position;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String getDefaultValue() {
        // Columns report no default value.
        return null;
    }

    /**
     * Builds a column path by adding one table-column component after the dataset path, for
     * example dataset path plus column "id", then verifies the result the same way the constructor
     * does.
     */
    public static DbObjectFqn fqn(DbObjectFqn datasetFqn, DbObjectName columnName) {
        return verifyColumnFqn(datasetFqn.append(new FqnComponent(columnName, EntityCategory.TABLE_COLUMNS)));
    }

    @Override
    public Map<String, Object> getOverrides(MetadataReader reader) {
        // The map holds only the names of the first two path components; the reader argument is
        // not used.
        return FoundrySqlPathAndOverridesGenerator.getFoundryDbObjectInProjectOverrides(getFqn());
    }

    @Override
    public boolean canInsert(MetadataReader reader) {
        // Columns here are never writable, whatever the reader holds.
        return false;
    }

    @Override
    public boolean canUpdate(MetadataReader reader) {
        return false;
    }

    /**
     * The category order matches FoundryDataset's dataset check with the column category added at
     * the end.
     */
    private static DbObjectFqn verifyColumnFqn(DbObjectFqn fqn) {
        return fqn.verify(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS,
            FoundryEntityCategories.FOLDERS, FoundryEntityCategories.DATASETS, EntityCategory.TABLE_COLUMNS);
    }

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }

    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public int getPosition() {
        return position;
    }


    @Override
    public BaseDataType getDataType() {
        return dataType;
    }


}
