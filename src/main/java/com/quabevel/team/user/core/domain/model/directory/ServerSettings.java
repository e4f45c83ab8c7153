package com.quabevel.team.user.core.domain.model.directory;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ServerSettings {

    String host;
    /**
     * Integer rather than int, so an unset port stays null instead of 0.
     */
    Integer port;

    /**
     * A fully distinguished name of the user to bind with.
     */
    String bindDN;

    /**
     * Password of the bind user.
     */
    String bindPassword;

    Encryption encryption;

    boolean verifyCertificates;

    /**
     * May be null; callers must check before reading trust store settings.
     */
    @Nullable
    TlsOptions tlsOptions;

}
