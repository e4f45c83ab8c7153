package com.quabevel.pro.platform.redshift.core.model.datashare;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

/**
 * An object of a data share schema with the number of its parts (for example a function's overloads).
 */
public record DbObjectNameWithCount(DbObjectName name, int count) {
}
