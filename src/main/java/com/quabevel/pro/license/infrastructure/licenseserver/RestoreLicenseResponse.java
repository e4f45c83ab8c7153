/*
 * Answer of /licenses/restore; restored reads as false when the answer omits it.
 */
package com.quabevel.pro.license.infrastructure.licenseserver;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RestoreLicenseResponse {
    private boolean restored;
    private String message;
}
