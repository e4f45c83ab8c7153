/*
 * Shared import helper that reads an object name from the connection overrides and parses it as
 * user input.
 */
package com.quabevel.pro.platform.api.dataimport.datainsert;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;

import java.util.Map;

public final class DataInsertUtils {
    private DataInsertUtils() {
    }

    /** The name that the overrides give the category, as the user typed it; an import needs it. */
    public static DbObjectName getExistingDbObjectName(Map<String, Object> overrides, RootEntityCategory category,
            SqlQuoter userInputSqlQuoter) {
        // Looked up by the category's override name, the same key that the error message names.
        Object value = overrides.get(category.getOverrideName());
        // A missing value, or one of only spaces, stops the import with a message for the user.
        if (value == null || CommonStringUtils.isBlank(value.toString())) {
            throw new DataInsertException(Messages.getOverrideIsNotSpecifiedMessage(category.getOverrideName()));
        }
        // A non-string value is parsed from its toString form with the given quoter.
        return DbObjectNameUtil.fromUserInput(value.toString(), userInputSqlQuoter);
    }
}
