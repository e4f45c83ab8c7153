/*
 * Turns a database object's path into the two values it needs: a map of override values, taken
 * from the names of the first two path components, and a SQL path made by quoting the composed
 * path as a single identifier. The class is static-only and cannot be instantiated.
 */
package com.quabevel.pro.platform.foundry.core.sql;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInfo;
import com.quabevel.pro.platform.foundry.core.Messages;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FoundrySqlPathAndOverridesGenerator {
    /**
     * The minimum number of path components needed before the override values can be read.
     */
    private static final int PROJECT_FQN_COMPONENT_COUNT = 2;

    private FoundrySqlPathAndOverridesGenerator() {}

    /**
     * Components 0 and 1 give the root and next-to-root override values, in that order. The
     * LinkedHashMap keeps the root entry first. Fewer than two components raise an
     * QuabevelRuntimeException.
     */
    public static Map<String, Object> getFoundryDbObjectInProjectOverrides(DbObjectFqn fqn) {
        var components = fqn.getComponents();
        // For example, a path with only one component is rejected here, before index 1 is read.
        if (components.size() < PROJECT_FQN_COMPONENT_COUNT) {
            throw new QuabevelRuntimeException(Messages.getUnexpectedProjectFqnMessage(fqn));
        }

        var result = new LinkedHashMap<String, Object>();
        result.put(
            FoundryPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
            components.get(0).getObjectName().getName()
        );
        result.put(
            FoundryPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName(),
            components.get(1).getObjectName().getName()
        );
        return result;
    }

    /**
     * The reader must be a FoundryMetadataReader; any other type fails the cast with a
     * ClassCastException.
     */
    public static String getFoundryDbObjectSqlPath(DbObjectFqn fqn, MetadataReader metadataReader) {
        return getFoundryDbObjectSqlPath(fqn, ((FoundryMetadataReader) metadataReader).getSqlQuoter());
    }

    public static String getFoundryDbObjectSqlPath(DbObjectFqn fqn, SqlQuoter quoter) {
        // The whole composed path is quoted once as one identifier, not segment by segment.
        return quoter.quoteIdentifier(FoundryPathUtil.composeCompassPath(fqn));
    }
}
