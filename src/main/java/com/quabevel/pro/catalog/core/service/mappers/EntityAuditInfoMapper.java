/*
 * Copies an audit record field for field into its representation, turning the EntityId into its
 * UUID string; null gives null.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.EntityAuditInfoRepresentation;
import com.quabevel.pro.catalog.core.model.EntityAuditInfo;

import jakarta.inject.Singleton;

@Singleton
public class EntityAuditInfoMapper {

    public EntityAuditInfoRepresentation toRepresentation(EntityAuditInfo info) {
        if (info == null) {
            return null;
        }
        return new EntityAuditInfoRepresentation(info.id().getUuid(), info.createdBy(), info.createdAt(),
                info.updatedBy(), info.updatedAt(), info.owner(), info.version());
    }
}
