package com.quabevel.pro.platform.api.infrastructure.reader;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

/**
 * An object a script is generated for, with the components (for example columns) the user picked.
 */
public record ObjectWithSelectedComponents(DbObjectFqn fqn, List<DbObjectName> selectedComponents) {
}
