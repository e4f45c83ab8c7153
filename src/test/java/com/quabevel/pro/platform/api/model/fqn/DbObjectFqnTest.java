/*
 * Checks DbObjectFqn.verify, which matches the categories of an FQN's levels against the expected
 * categories in order. On success it returns the very same FQN, and on a mismatch it throws
 * QuabevelRuntimeException. A Set argument accepts any of its categories at that level. A category
 * with ZERO_OR_MORE depth may match no level or several consecutive ones.
 */
package com.quabevel.pro.platform.api.model.fqn;

import static com.quabevel.pro.platform.commonapi.model.EntityCategory.DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SCHEMAS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLES;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.model.EntityCategoryDepth;

import java.util.Set;

import org.junit.jupiter.api.Test;

class DbObjectFqnTest {
    /**
     * Test-only category whose ZERO_OR_MORE depth lets it be absent or repeat.
     */
    private static final EntityCategory FOLDERS = EntityCategory.notIndexableCategory("TEST_FOLDERS", "Folder",
            "Folders", null, null, EntityCategoryDepth.ZERO_OR_MORE);

    @Test
    void verifyMatchesARepeatableLevelAnyNumberOfTimes() {
        var project = new DbObjectFqn(component("p", SCHEMAS));
        var direct = project.append(component("d", TABLES));
        var nested = project.append(component("f1", FOLDERS)).append(component("f2", FOLDERS)).append(component("d", TABLES));

        // With no folder level present the FQN still matches, and verify returns the same
        // instance.
        assertSame(direct, direct.verify(SCHEMAS, FOLDERS, TABLES));
        // Two consecutive folder levels both match the single FOLDERS entry.
        assertSame(nested, nested.verify(SCHEMAS, FOLDERS, TABLES));
    }

    @Test
    void verifyRejectsMissingExtraAndWrongLevels() {
        var database = new DbObjectFqn(component("shop", DATABASES));
        var table = database.append(component("orders", TABLES));
        // Either category is accepted for the first level.
        Set<EntityCategory> databaseCategories = Set.of(DATABASES, SYSTEM_DATABASES);

        assertSame(table, table.verify(databaseCategories, TABLES));
        // Fails because the table level is missing.
        assertThrows(QuabevelRuntimeException.class, () -> database.verify(databaseCategories, TABLES));
        // Fails because the table level is not expected.
        assertThrows(QuabevelRuntimeException.class, () -> table.verify(databaseCategories));
        // Fails because the first level is a database where a schema is expected.
        assertThrows(QuabevelRuntimeException.class, () -> table.verify(SCHEMAS, TABLES));
    }

    private static FqnComponent component(String name, EntityCategory category) {
        return new FqnComponent(new DbObjectName(name), category);
    }
}
