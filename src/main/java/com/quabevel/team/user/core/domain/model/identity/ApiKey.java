/*
 * Mutable API key record. Expiry is an Instant, while the creation and last-use times are
 * LocalDateTime values.
 */
package com.quabevel.team.user.core.domain.model.identity;

import java.time.Instant;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An API key: a long-lived token that acts as its subject. Without an expiration date it never expires. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiKey {
    private String id;
    private String ownerId;
    private String subjectId;
    private String name;
    private String description;
    private Instant expirationDate;
    private boolean revoked;
    private LocalDateTime createdAt;
    private LocalDateTime lastUsedAt;

    public boolean expired() {
        // The same rule as for access tokens: a null date never expires, an equal instant counts
        // as expired, and revoked is not considered.
        return expirationDate != null && !expirationDate.isAfter(Instant.now());
    }
}
