/*
 * Holds the connection settings for the directory server as a mutable Lombok bean. Its constraints
 * are checked when a validated UserDirectoryRepresentation cascades into it through @Valid. The
 * @ConstructorProperties names map properties onto the all-args constructor in declared order.
 */
package com.quabevel.team.user.api;

import com.quabevel.pro.validation.field.StringEnumeration;
import com.quabevel.team.user.core.domain.model.directory.Encryption;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"host", "port", "bindDN", "bindPassword", "encryption",
        "verifyCertificates", "tlsOptions"})))
public final class ServerSettingsRepresentation {
    @NotBlank(message = "The host cannot be blank")
    private String host;
    // Boxed so that a missing port stays null and fails @NotNull; no range is enforced here.
    @NotNull(message = "The port is required")
    private Integer port;
    private String bindDN;
    @NotBlank(message = "The bind password cannot be blank")
    private String bindPassword;
    // A plain string whose value is checked against the Encryption enum.
    @StringEnumeration(enumClass = Encryption.class)
    private String encryption;
    private boolean verifyCertificates;
    // When null, validation skips the nested object.
    @Valid @Nullable private TlsOptionsRepresentation tlsOptions;
}
