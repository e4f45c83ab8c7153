/*
 * Specializes FqnList for MySQL, where the metadata root given as databaseFqn is a database, and
 * exposes that root as getDatabaseFqn.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.infrastructure.reader.FqnList;

import java.util.List;

public class MySqlFqnList extends FqnList {

    public MySqlFqnList(DbObjectFqn databaseFqn) {
        super(databaseFqn);
    }

    public MySqlFqnList(DbObjectFqn databaseFqn, DbObjectFqn singleFqn) {
        super(databaseFqn, singleFqn);
    }

    public MySqlFqnList(DbObjectFqn databaseFqn, FqnComponent objectComponent, List<DbObjectFqn> fqns) {
        super(databaseFqn, objectComponent, fqns);
    }

    /**
     * Returns the inherited metadataRootFqn; every constructor hands databaseFqn to the superclass
     * as its first argument.
     */
    public DbObjectFqn getDatabaseFqn() {
        return metadataRootFqn;
    }
}
