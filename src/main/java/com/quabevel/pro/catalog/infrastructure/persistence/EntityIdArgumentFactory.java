/*
 * Lets Jdbi bind EntityId parameters by writing their uuid string; the catalog repository
 * registers it.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.core.model.EntityId;

import java.sql.Types;

import org.jdbi.v3.core.argument.AbstractArgumentFactory;
import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.config.ConfigRegistry;

/** Binds an EntityId as its uuid text. */
public class EntityIdArgumentFactory extends AbstractArgumentFactory<EntityId> {

    public EntityIdArgumentFactory() {
        // VARCHAR is the SQL type used when the bound value is null, because build only receives
        // non-null values.
        super(Types.VARCHAR);
    }

    @Override
    protected Argument build(EntityId value, ConfigRegistry config) {
        return (position, statement, ctx) -> statement.setString(position, value.getUuid());
    }
}
