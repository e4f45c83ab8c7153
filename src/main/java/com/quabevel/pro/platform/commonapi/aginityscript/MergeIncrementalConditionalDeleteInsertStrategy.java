/*
 * Exposes the change-aware form of the delete-and-insert merge by adding updateOnChangesIn to the
 * public deleteInsert. It reuses the parent's merge unchanged, and its provider must offer both
 * the script SQL generators and the unique-key delete generator.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator.EntityCreatorService;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.DeleteUsingUniqueKeysSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Map;

/** Incremental merge that replaces only the target rows that changed in the given columns. */
public class MergeIncrementalConditionalDeleteInsertStrategy<P extends QuabevelScriptSqlGeneratorProvider & DeleteUsingUniqueKeysSqlGeneratorProvider>
        extends MergeIncrementalDeleteInsertStrategy<P> {

    public MergeIncrementalConditionalDeleteInsertStrategy(P sqlGeneratorProvider,
            EntityExistsChecker entityExistsChecker) {
        super(sqlGeneratorProvider, entityExistsChecker);
    }

    public <T, E extends Exception> T deleteInsert(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, List<String> uniqueKey, List<String> updateOnChangesIn, List<String> excludeColumns,
            EntityCreatorService<E> service) throws E {
        // This overloads rather than overrides the parent's deleteInsert, so both forms stay
        // callable; an empty updateOnChangesIn gives the same result as the parent's form, which
        // passes List.of().
        return merge(parentNames, tableName, sourceQuery, uniqueKey, updateOnChangesIn, excludeColumns, service);
    }
}
