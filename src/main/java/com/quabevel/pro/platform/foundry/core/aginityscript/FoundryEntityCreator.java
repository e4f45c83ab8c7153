/*
 * Implements the EntityCreator contract for the Foundry platform by throwing
 * QuabevelRuntimeException from every method, so no SQL is run and the supplied service is never
 * called. The exception is unchecked, so it reaches callers whatever E is bound to. Publication
 * methods share one message, and the two staging methods share another.
 */
package com.quabevel.pro.platform.foundry.core.aginityscript;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.dataimport.datainsert.SqlGenerationResult;
import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator;
import com.quabevel.pro.platform.commonapi.aginityscript.RelationProperties;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Map;

/**
 * The Palantir Foundry platform is read-only, so QuabevelScript publications
 * to it are rejected.
 * <p>
 * Block references are inlined as CTEs rather than staged as tables, so the
 * temporary and ephemeral table methods reject as well.
 */
public class FoundryEntityCreator implements EntityCreator {

    /**
     * Throws before any T is produced, so the call compiles against any expected return type;
     * parentNames, sourceQuery and properties are ignored.
     */
    @Override
    public <T, E extends Exception> T createTableAs(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "Database publications are not supported on the Palantir Foundry platform (read-only)");
    }

    /**
     * Uses the staging message rather than the publication one, so the error explains why a staged
     * block reference failed.
     */
    @Override
    public <E extends Exception> String createTempTableAs(String tableName, String sourceQuery,
            EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "The Palantir Foundry platform does not support staging block references as tables;"
                        + " references are inlined as CTEs");
    }

    /**
     * Same rejection and message as createTempTableAs; only the requested staging kind differs.
     */
    @Override
    public <E extends Exception> String createEphemeralTableAs(String tableName, String sourceQuery,
            EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "The Palantir Foundry platform does not support staging block references as tables;"
                        + " references are inlined as CTEs");
    }

    /**
     * A view counts as a publication here, so it gets the read-only message even though a view
     * stores no rows.
     */
    @Override
    public <T, E extends Exception> T createViewAs(Map<EntityCategory, DbObjectName> parentNames, String viewName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "Database publications are not supported on the Palantir Foundry platform (read-only)");
    }

    /**
     * Rejects before tableName is used, so no existing data is read or changed.
     */
    @Override
    public <T, E extends Exception> T appendTo(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "Database publications are not supported on the Palantir Foundry platform (read-only)");
    }

    /**
     * The merge arguments such as uniqueKey, updateOnChangesIn and excludeColumns are not checked;
     * the call fails with the publication message whatever they hold.
     */
    @Override
    public <T, E extends Exception> T mergeTo(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, List<String> uniqueKey, List<String> updateOnChangesIn,
            List<String> excludeColumns, EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "Database publications are not supported on the Palantir Foundry platform (read-only)");
    }

    /**
     * Loading table data is treated as a publication too, so no SqlGenerationResult is ever built.
     */
    @Override
    public <E extends Exception> SqlGenerationResult createTableFromData(TableDataParams params,
            EntityCreatorService<E> service) {
        throw new QuabevelRuntimeException(
                "Database publications are not supported on the Palantir Foundry platform (read-only)");
    }
}
