/*
 * Answers metadata reads from the DbObject instances passed to the constructor rather than from a
 * live connection; component lookups are delegated to the inherited getChildren.
 */
package com.quabevel.pro.platform.teradata.infrastructure.inmemory;

import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.infrastructure.inmemory.AbstractInMemoryMetadataReader;

import java.util.List;

/**
 * Serves a table and its columns built from an import request, without a server.
 */
public class TeradataInMemoryMetadataReader extends AbstractInMemoryMetadataReader {

    public TeradataInMemoryMetadataReader(DbObject... objects) {
        super(objects);
    }

    /**
     * Passes the table's fqn and the requested category to getChildren unchanged, with no
     * filtering of its own.
     */
    @Override
    public List<ComponentDbObject> readComponentsByFqn(DbObjectFqn fqn, EntityCategory componentCategory) {
        return getChildren(fqn, componentCategory);
    }
}
