/*
 * Identity of this installation: its id and the instant it was created.
 */
package com.quabevel.pro.license.api.representations;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class InstallationInfoRepresentation {
    private String installationId;
    private Instant createdAt;
}
