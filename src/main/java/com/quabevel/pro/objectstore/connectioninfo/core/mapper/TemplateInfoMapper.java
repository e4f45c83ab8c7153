/*
 * Declares conversion between the stored model and the template representation with its consumers.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.mapper;

import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;

import org.mapstruct.Mapper;

@Mapper
public interface TemplateInfoMapper {

    ObjectStoreConnectionInfo map(TemplateInfoRepresentation representation);

    /**
     * Fills consumers as well as the shared fields.
     */
    TemplateInfoRepresentation map(ObjectStoreConnectionInfo model);
}
