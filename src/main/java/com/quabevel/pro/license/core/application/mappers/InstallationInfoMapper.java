/*
 * Declares the MapStruct mapping from the stored installation record to its API representation;
 * InstallationInfoMapperImpl carries it out by copying both fields.
 */
package com.quabevel.pro.license.core.application.mappers;

import com.quabevel.pro.license.api.representations.InstallationInfoRepresentation;
import com.quabevel.pro.license.core.domain.model.InstallationInfo;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface InstallationInfoMapper {

    InstallationInfoRepresentation toDto(InstallationInfo installationInfo);
}
