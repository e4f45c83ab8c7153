/*
 * Resolves a license's type and product from its policy and product ids. A fixed table pairs each
 * policy id with a type and a product. The payload-based getLicenseType looks the policy id up in
 * that table, then lets the payload's trial flag override the result unless the policy is free.
 * isPaid and the mapper both build on that result. getLicenseProduct falls back to PRO for any id
 * it does not recognise.
 */
package com.quabevel.pro.license.core.application;

import com.quabevel.pro.license.core.domain.model.validation.LicensePayload;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Licenses {
    /**
     * Lookups compare policy ids without regard to case and take the first match, so if an id were
     * listed twice the earlier entry would win.
     */
    private static final List<LicenseDesc> AVAILABLE_LICENSES = Lists.newArrayList(
            new LicenseDesc("Pro Free License", LicenseType.FREE, "f04094f3-6550-4070-9964-d0f4c44be56d", LicenseProduct.PRO),

            new LicenseDesc("Pro Trial License", LicenseType.TRIAL, "a56d3407-15cb-46fc-b63c-f6495334e650", LicenseProduct.PRO),
            new LicenseDesc("Pro Paid License", LicenseType.PAID, "7d296dc5-b8f8-48d5-8340-3678255509c6", LicenseProduct.PRO),

            new LicenseDesc("Team Trial License", LicenseType.TRIAL, "d6bfaf85-feeb-404a-9c9d-1ad787a5c843", LicenseProduct.TEAM),
            new LicenseDesc("Team Paid License", LicenseType.PAID, "9a5c262a-6a49-4ead-91c5-557afae4d0c9", LicenseProduct.TEAM),

            new LicenseDesc("Enterprise Trial License", LicenseType.TRIAL, "35269df3-ca62-4bd8-8221-5741dac6f3d8", LicenseProduct.ENTERPRISE),
            new LicenseDesc("Enterprise Paid License", LicenseType.PAID, "b9d7e84e-5f09-4356-b6d9-e51a03d00a10", LicenseProduct.ENTERPRISE)
    );


    /**
     * forName returns null for a null or unmatched id, so both cases become PRO; for example
     * "Team" gives TEAM and "basic" gives PRO.
     */
    public static LicenseProduct getLicenseProduct(String productId) {
        return Optional.ofNullable(LicenseProduct.forName(productId))
                .orElse(LicenseProduct.PRO);
    }

    /**
     * Examples: a trial policy with trial=false gives PAID, and a free policy with trial=true
     * stays FREE. An unlisted policy with trial=true gives TRIAL, because only FREE is exempt from
     * the override. The payload itself must not be null.
     */
    public static LicenseType getLicenseType(LicensePayload licensePayload) {
        var policyLicenseType = getLicenseType(licensePayload.getPolicyId());
        // an explicit trial flag overrides the policy type, except for free licenses
        if (licensePayload.getIsTrial() != null && policyLicenseType != LicenseType.FREE) {
            return licensePayload.getIsTrial() ? LicenseType.TRIAL : LicenseType.PAID;
        } else
            return policyLicenseType;
    }

    /**
     * Uses the type after the trial-flag override, so a trial policy whose payload says
     * trial=false counts as paid.
     */
    public static boolean isPaid(LicensePayload payload) {
        return getLicenseType(payload) == LicenseType.PAID;
    }

    /**
     * A null or unlisted policy id matches nothing, because equalsIgnoreCase(null) is false, and
     * yields UNKNOWN.
     */
    private static LicenseType getLicenseType(String policyId) {
        return AVAILABLE_LICENSES.stream()
                .filter(e -> e.policyId.equalsIgnoreCase(policyId))
                .map(e -> e.type)
                .findFirst()
                .orElse(LicenseType.UNKNOWN);
    }

    @AllArgsConstructor
    @Data
    private static class LicenseDesc {
        private String name;
        private LicenseType type;
        private String policyId;
        private LicenseProduct product;
    }

    @AllArgsConstructor
    @Getter
    public enum LicenseType {
        FREE("free", "Free"),
        TRIAL("trial", "Trial"),
        PAID("paid", "Paid"),
        UNKNOWN("unknown", "Unknown")
        ;

        private final String id;
        private final String displayName;
    }

    @AllArgsConstructor
    @Getter
    public enum LicenseProduct {
        PRO("pro"),
        TEAM("team"),
        ENTERPRISE("enterprise");

        /**
         * Matches on id without regard to case. It returns null rather than a default, so callers
         * must handle a missing match.
         */
        public static LicenseProduct forName(String name) {
            for (LicenseProduct value : values()) {
                if (value.id.equalsIgnoreCase(name)) {
                    return value;
                }
            }

            return null;
        }

        private final String id;
    }
}
