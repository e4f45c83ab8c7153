/*
 * Declares two MapStruct mappings from the licence server's owner-validation answer to the API
 * result; the second one also fills licenseValid from its caller.
 */
package com.quabevel.pro.license.core.application.mappers;

import com.quabevel.pro.license.api.representations.LicenseOwnerValidationResultRepresentation;
import com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation.LicenseOwnerValidationResponse;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "jakarta")
public interface LicenseOwnerValidationMapper {

    /** The licence server judged the owner, so licenseValid stays unset. */
    @Mapping(target = "licenseValid", ignore = true)
    LicenseOwnerValidationResultRepresentation toDto(LicenseOwnerValidationResponse response);

    /**
     * Here licenseValid comes from the boolean parameter, not from the response.
     */
    LicenseOwnerValidationResultRepresentation toDto(LicenseOwnerValidationResponse response, boolean licenseValid);
}
