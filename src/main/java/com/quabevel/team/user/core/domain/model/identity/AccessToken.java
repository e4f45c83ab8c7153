/*
 * Mutable token record. expired() looks only at the date, so callers must check revoked
 * separately.
 */
package com.quabevel.team.user.core.domain.model.identity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A stored login token; the JWT carries its id. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccessToken {
    private String id;
    private String userId;
    private LocalDateTime expirationDate;
    private boolean revoked;

    public boolean expired() {
        // A null date never expires. A token expires at the exact moment of its expiration date,
        // because "not after now" includes equal. The LocalDateTime is compared with now() in the
        // system's default time zone.
        return expirationDate != null && !expirationDate.isAfter(LocalDateTime.now());
    }
}
