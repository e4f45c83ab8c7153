/*
 * Reply to a licence request: a status, the key and a message.
 */
package com.quabevel.pro.license.api.representations;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RequestLicenseResultRepresentation {
    private String status;
    private String key;
    private String message;
}
