/*
 * Existence test that the entity creator and the merge strategies run before choosing between
 * creating a target and replacing or merging into it.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator.EntityCreatorService;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Map;

/** Asks the script's session whether a table or view exists, with the platform's existence query. */
public class EntityExistsChecker {
    private final QuabevelScriptSqlGeneratorProvider sqlGeneratorProvider;

    public EntityExistsChecker(QuabevelScriptSqlGeneratorProvider sqlGeneratorProvider) {
        this.sqlGeneratorProvider = sqlGeneratorProvider;
    }

    public <E extends Exception> boolean exists(Map<EntityCategory, DbObjectName> parentNames, DbObjectName name,
            EntityCreatorService<E> service) throws E {
        // Builds the platform's existence query for the name under its parents with the session's
        // quoter, passing null to generateTableExists. Any row returned means the object exists,
        // and the service's exception type E propagates.
        return service.hasRows(sqlGeneratorProvider.getTableExistsGenerator(name, parentNames, service.getSqlQuoter())
                .generateTableExists(null));
    }
}
