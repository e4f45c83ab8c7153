/*
 * Lets callers obtain, from a platform instance, a DDL reader for the objects named by a list of
 * FQNs.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.platform.api.infrastructure.reader.DdlReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

import java.util.List;

/**
 * A platform instance that can read the DDL of database objects.
 */
public interface DdlReaderProvider {

    DdlReader getDdlReader(List<DbObjectFqn> pathFqns);
}
