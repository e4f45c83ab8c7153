/*
 * Declares conversion between the stored connection model and its API representation, with an id
 * override for new records.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.mapper;

import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;

import org.mapstruct.Mapper;

@Mapper
public interface ObjectStoreConnectionInfoMapper {

    /** A new connection under the id given. */
    ObjectStoreConnectionInfo map(String id, ObjectStoreConnectionInfoRepresentation representation);

    /**
     * Keeps the representation's own id.
     */
    ObjectStoreConnectionInfo map(ObjectStoreConnectionInfoRepresentation representation);

    /**
     * Template consumers are not carried back in this direction.
     */
    ObjectStoreConnectionInfoRepresentation map(ObjectStoreConnectionInfo model);
}
