/*
 * Mutable directory record. The settings accessors are written by hand so they can carry
 * @EncryptedBytes, and Lombok @Data does not generate accessors that already exist.
 */
package com.quabevel.team.user.core.domain.model.directory;

import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The LDAP directory users log in through; its settings hold the bind and trust store passwords, so they are stored encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserDirectory {
    private String id;
    private String name;
    private boolean enabled;
    private UserDirectorySettings settings;

    @EncryptedBytes
    public UserDirectorySettings getSettings() {
        return settings;
    }

    @EncryptedBytes
    public void setSettings(UserDirectorySettings settings) {
        this.settings = settings;
    }
}
