/*
 * Builds the license info representation for a validation result. toDto always copies the grace
 * period, the validation phase and the additional data. It adds a license section only when the
 * result carries a payload, taking that section's type and product id from Licenses and its limits
 * from mapLicenseLimits. MapStruct supplies the implementation as a Jakarta component.
 */
package com.quabevel.pro.license.core.application.mappers;

import com.quabevel.pro.license.api.representations.LicenseInfoRepresentation;
import com.quabevel.pro.license.api.representations.UsageLimitRepresentation;
import com.quabevel.pro.license.core.application.Licenses;
import com.quabevel.pro.license.core.domain.model.validation.LicensePayload;
import com.quabevel.pro.license.core.domain.model.validation.LicenseValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface LicenseInfoMapper {
    String SEAT_LIMIT_KEY = "seat_limit";
    String SEAT_LIMIT_TYPE = "INTEGER";

    /**
     * The grace period is passed through unchanged and may be null. The additional data is
     * dereferenced unconditionally, so it must be present on every result.
     */
    default LicenseInfoRepresentation toDto(Long remainingGracePeriodInDays, LicenseValidationResult validationResult) {
        var licenseInfoRepresentation = new LicenseInfoRepresentation();
        licenseInfoRepresentation.setRemainingGracePeriodInDays(remainingGracePeriodInDays);
        licenseInfoRepresentation.setValidationPhase(validationResult.getValidationPhase().toString());
        licenseInfoRepresentation.setLicenseValidationAdditionalData(
                new LicenseInfoRepresentation.LicenseValidationAdditionalDataRepresentation(validationResult.getAdditionalData().getAdditionalData(), validationResult.getAdditionalData().getValidationMessage())
        );
        // Without a payload the license section stays unset.
        if (validationResult.getPayload() != null) {
            var licenseLimits = mapLicenseLimits(validationResult.getPayload());
            licenseInfoRepresentation.setLicense(new LicenseInfoRepresentation.LicenseRepresentation(
                    validationResult.getPayload().getKey(),
                    validationResult.getPayload().getEmail(),
                    toDto(Licenses.getLicenseType(validationResult.getPayload())),
                    validationResult.getStatus().toString(),
                    validationResult.getPayload().getExpiry(),
                    Licenses.getLicenseProduct(validationResult.getPayload().getProductId()).getId(),
                    licenseLimits));
        }
        return licenseInfoRepresentation;
    }

    default LicenseInfoRepresentation.LicenseTypeRepresentation toDto(Licenses.LicenseType licenseType) {
        return new LicenseInfoRepresentation.LicenseTypeRepresentation(licenseType.getId(), licenseType.getDisplayName());
    }

    /**
     * Works on a copy, so the removal and addition below never change the payload's own list.
     * Example: limits [seat_limit=5, projects=3] with seatsLimit 10 become [projects=3,
     * seat_limit=10]. With a null seatsLimit the copy is returned unchanged. Only one existing
     * seat_limit entry is removed.
     */
    default List<UsageLimitRepresentation> mapLicenseLimits(LicensePayload licensePayload) {
        var allLimits = licensePayload.getLimits() == null
                ? new ArrayList<UsageLimitRepresentation>()
                : new ArrayList<>(licensePayload.getLimits());
        // the dedicated seats limit replaces any seat limit from the generic limits list
        if (licensePayload.getSeatsLimit() != null) {
            allLimits.stream()
                    .filter(limit -> SEAT_LIMIT_KEY.equals(limit.getLimitName()))
                    .findFirst()
                    .ifPresent(allLimits::remove);
            allLimits.add(new UsageLimitRepresentation(SEAT_LIMIT_KEY, String.valueOf(licensePayload.getSeatsLimit()), SEAT_LIMIT_TYPE));
        }
        return allLimits;
    }
}
