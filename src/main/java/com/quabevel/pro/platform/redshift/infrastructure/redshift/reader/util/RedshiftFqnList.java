/*
 * Describes what one catalog query covers. It holds a schema fqn and either null, meaning the
 * whole schema, or the names of objects that all sit in that schema. The two factories are the
 * only way to build it, so the single-schema rule always holds for named objects.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * What one catalog query reads: every object of a schema (a list, no names), or named objects that must all
 * sit in one schema.
 */
@Getter
public final class RedshiftFqnList {
    private final DbObjectFqn schemaFqn;
    @Nullable
    private final List<DbObjectName> objectNames;

    private RedshiftFqnList(DbObjectFqn schemaFqn, @Nullable List<DbObjectName> objectNames) {
        this.schemaFqn = schemaFqn;
        this.objectNames = objectNames;
    }

    public static RedshiftFqnList getRedshiftFqnListForSchema(DbObjectFqn schemaFqn) {
        // The given fqn is narrowed with getFragment over DATABASES and SCHEMAS, and the null name
        // list marks the whole-schema read.
        return new RedshiftFqnList(schemaFqn.getFragment(EntityCategory.DATABASES, EntityCategory.SCHEMAS), null);
    }

    /**
     * @param operation names what is read in the error when the objects are in different schemas
     */
    public static RedshiftFqnList getRedshiftFqnListForObjects(List<DbObjectFqn> objectFqns, String operation) {
        // The first object's parent is the reference schema. An empty list throws
        // IndexOutOfBoundsException here.
        DbObjectFqn schemaFqn = objectFqns.get(0).getParentFqnOrThrow();
        // Every object must have exactly that parent. For example, tables under schemas a and b
        // fail, and the message includes operation.
        if (objectFqns.stream().anyMatch(fqn -> !fqn.getParentFqnOrThrow().equals(schemaFqn))) {
            throw new QuabevelRuntimeException("Objects of different schemas can't be read together when %s"
                    .formatted(operation));
        }
        // Names keep the input order in an unmodifiable list.
        return new RedshiftFqnList(schemaFqn, objectFqns.stream().map(DbObjectFqn::getObjectNameOrThrow).toList());
    }

    /**
     * True when the query reads the whole schema.
     */
    public boolean isList() {
        return objectNames == null;
    }
}
