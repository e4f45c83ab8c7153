/*
 * Mutable holder of a stored hash and its salt; both are needed to check a password.
 */
package com.quabevel.team.user.core.domain.model.identity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A password hash and its salt, both Base64. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EncryptedPassword {
    private String password;
    private String salt;
}
