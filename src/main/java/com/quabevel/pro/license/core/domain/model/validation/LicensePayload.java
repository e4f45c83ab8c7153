/*
 * Holds license data read from JSON, ignoring unknown properties and reading the trial flag from
 * "trial". A null isTrial makes Licenses use the policy's type. A non-null seatsLimit replaces any
 * seat_limit entry in limits when the mapper builds its output.
 */
package com.quabevel.pro.license.core.domain.model.validation;

import com.quabevel.pro.license.api.representations.UsageLimitRepresentation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicensePayload {
    private String key;
    private String productId;
    private String policyId;
    @Nullable
    @JsonProperty("trial")
    private Boolean isTrial;
    private String email;
    private String installationId;
    private Instant expiry;
    @Nullable
    private Integer seatsLimit;
    private List<UsageLimitRepresentation> limits;
}
