/*
 * Holds license details as a plain data tree for the API: the outer class nests the license, its
 * type, its usage limits and the validation extras. Lombok generates the getters, setters,
 * equals/hashCode and both constructors for each class.
 */
package com.quabevel.pro.license.api.representations;

import com.quabevel.pro.license.core.domain.model.licenseserver.ValidationAdditionalData;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseInfoRepresentation {
    /**
     * Boxed Long, so an unset value stays null instead of becoming 0.
     */
    private Long remainingGracePeriodInDays;
    private LicenseRepresentation license;
    private String validationPhase;
    private LicenseValidationAdditionalDataRepresentation licenseValidationAdditionalData;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LicenseRepresentation {
        private String licenseKeyId;
        private String email;
        private LicenseTypeRepresentation type;
        private String status;
        private Instant validUntil;
        private String product;
        private List<UsageLimitRepresentation> usageLimits;

        /**
         * Replaces the Lombok getter so an unset list is returned as an empty immutable List.of();
         * the field itself stays null.
         */
        public List<UsageLimitRepresentation> getUsageLimits() {
            return Objects.requireNonNullElseGet(usageLimits, List::of);
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LicenseValidationAdditionalDataRepresentation {
        /**
         * Both fields are nullable, so consumers must check each one separately before reading it.
         */
        @Nullable
        private ValidationAdditionalData additionalData;
        @Nullable
        private String validationMessage;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LicenseExpiredValidationAdditionalDataRepresentation {
        @Nullable
        private List<String> adminEmails;
        @Nullable
        private String paymentLink;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LicenseTypeRepresentation {
        private String id;
        private String displayName;
    }
}
