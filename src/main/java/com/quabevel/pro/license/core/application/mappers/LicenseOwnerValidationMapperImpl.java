/*
 * Implements LicenseOwnerValidationMapper: the one-argument toDto copies the owner flags and
 * personal data field by field, and the two-argument toDto builds on it and then sets
 * licenseValid, so both results share one list of copied fields.
 */
package com.quabevel.pro.license.core.application.mappers;

import com.quabevel.pro.license.api.representations.LicenseOwnerValidationResultRepresentation;
import com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation.LicenseOwnerValidationResponse;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class LicenseOwnerValidationMapperImpl implements LicenseOwnerValidationMapper {

    @Override
    public LicenseOwnerValidationResultRepresentation toDto(LicenseOwnerValidationResponse response) {
        if ( response == null ) {
            return null;
        }

        LicenseOwnerValidationResultRepresentation licenseOwnerValidationResultRepresentation = new LicenseOwnerValidationResultRepresentation();

        // The two flags are copied as they are; the five personal fields may be null when the
        // licence server shared no data.
        licenseOwnerValidationResultRepresentation.setOwnerValid( response.isOwnerValid() );
        licenseOwnerValidationResultRepresentation.setPersonalDataAvailable( response.isPersonalDataAvailable() );
        licenseOwnerValidationResultRepresentation.setFirstName( response.getFirstName() );
        licenseOwnerValidationResultRepresentation.setLastName( response.getLastName() );
        licenseOwnerValidationResultRepresentation.setCompany( response.getCompany() );
        licenseOwnerValidationResultRepresentation.setRole( response.getRole() );
        licenseOwnerValidationResultRepresentation.setPhone( response.getPhone() );

        return licenseOwnerValidationResultRepresentation;
    }

    @Override
    public LicenseOwnerValidationResultRepresentation toDto(LicenseOwnerValidationResponse response, boolean licenseValid) {
        // A null response gives null even when licenseValid is supplied, so the flag is dropped in
        // that case.
        if ( response == null ) {
            return null;
        }

        // Reuses the one-argument mapping, so a field added there reaches both results.
        LicenseOwnerValidationResultRepresentation licenseOwnerValidationResultRepresentation = toDto( response );

        licenseOwnerValidationResultRepresentation.setLicenseValid( licenseValid );

        return licenseOwnerValidationResultRepresentation;
    }
}
