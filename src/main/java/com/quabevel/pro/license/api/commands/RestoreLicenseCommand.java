/*
 * Carries the email that a licence restore is asked for.
 */
package com.quabevel.pro.license.api.commands;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RestoreLicenseCommand {
    private String email;
}
