/*
 * Request data for updating the personal details of the owner of the licence identified by
 * licenseKey, as a mutable Lombok bean.
 */
package com.quabevel.pro.license.api.commands;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LicenseOwnerPersonalDataUpdateCommand {
    private String licenseKey;
    private String email;
    private String firstName;
    private String lastName;
    private String company;
    private String role;
    private String phone;
}
