/*
 * Answer of /licenses/request; status is plain text here, not a LicenseStatus.
 */
package com.quabevel.pro.license.infrastructure.licenseserver;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RequestLicenseResponse {
    private String status;
    private String key;
    /**
     * Holds the message text in a nested object, matching the nesting of the answer's JSON.
     */
    private UserNotification userNotification;

    /** The text the licence server wants shown to the user who asked. */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UserNotification {
        private String message;
    }
}
