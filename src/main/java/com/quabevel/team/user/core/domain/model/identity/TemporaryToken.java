/*
 * Immutable token tied to a user, created for password reset with a 15-minute lifetime. Lombok
 * @Data with final fields gives getters, equals, hashCode and toString, but no setters. The
 * constructor checks every field through Validations and requires expireAt to be strictly after
 * createdAt. A status change returns a new instance, or the same one when the status is unchanged,
 * and validate is the gate that rejects a token of the wrong type, a used, cancelled or expired
 * one.
 */
package com.quabevel.team.user.core.domain.model.identity;

import com.quabevel.pro.common.utils.InstantUtil;
import com.quabevel.pro.user.api.exceptions.TemporaryTokenInvalidException;
import com.quabevel.pro.validation.Validations;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import lombok.Data;

@Data
public final class TemporaryToken {

    private static final int PASS_RESET_TOKEN_EXPIRATION_MINUTES = 15;

    private final String id;

    private final TemporaryTokenType tokenType;

    private final String userId;

    private final Instant createdAt;

    private final Instant expireAt;

    private final TemporaryTokenStatus tokenStatus;

    public TemporaryToken(final String id, final TemporaryTokenType tokenType, final String userId,
                          final Instant createdAt, final Instant expireAt, final TemporaryTokenStatus tokenStatus) {
        this.id = Validations.checkNonBlank(id, "Token ID must be provided");
        this.tokenType = Validations.checkNonNull(tokenType, "Token Type must be provided");
        this.userId = Validations.checkNonBlank(userId, "Token User ID must be provided");
        this.createdAt = Validations.checkNonNull(createdAt, "Token Created At must be provided");
        Instant nonNullExpireAt = Validations.checkNonNull(expireAt, "Token Expire At must be provided");
        // isAfter is strict: createdAt 10:00 with expireAt 10:00 fails, while expireAt 10:15
        // passes.
        this.expireAt = Validations.check(e -> e.isAfter(createdAt), nonNullExpireAt,
                                          "Token Expire At must be after Created At");
        this.tokenStatus = Validations.checkNonNull(tokenStatus, "Token Status must be provided");
    }

    public static TemporaryToken createPasswordResetToken(final String id, final String userId) {
        // Both instants come from one reading of now, so expireAt is exactly 15 minutes after
        // createdAt and the constructor check always holds.
        Instant createdAt = InstantUtil.now();
        return new TemporaryToken(
                id,
                TemporaryTokenType.PASSWORD_RESET,
                userId,
                createdAt,
                createdAt.plus(PASS_RESET_TOKEN_EXPIRATION_MINUTES, ChronoUnit.MINUTES),
                TemporaryTokenStatus.CREATED);
    }

    public TemporaryToken markAsUsed() {
        return withTokenStatus(TemporaryTokenStatus.USED);
    }

    public TemporaryToken markAsNotificationSent() {
        return withTokenStatus(TemporaryTokenStatus.NOTIFICATION_SENT);
    }

    public TemporaryToken markAsNotificationFailed() {
        return withTokenStatus(TemporaryTokenStatus.NOTIFICATION_FAILED);
    }

    public boolean isUsed() {
        return tokenStatus == TemporaryTokenStatus.USED;
    }

    public boolean isCancelled() {
        return tokenStatus == TemporaryTokenStatus.CANCELLED;
    }

    /**
     * The comparison is strict, so at exactly expireAt the token is not yet expired.
     */
    public boolean isExpired() {
        return InstantUtil.now().isAfter(expireAt);
    }

    public void validate(final TemporaryTokenType expectedTokenType) {
        // A null expectedTokenType skips the type check, and NOTIFICATION_SENT and
        // NOTIFICATION_FAILED pass just as CREATED does. Invalidity is checked first, so a used
        // token past its expiry reports "Invalid token", not "Token expired".
        if ((expectedTokenType != null && !tokenType.equals(expectedTokenType)) || isUsed() || isCancelled()) {
            throw new TemporaryTokenInvalidException("Invalid token");
        }
        if (isExpired()) {
            throw new TemporaryTokenInvalidException("Token expired");
        }
    }

    private TemporaryToken withTokenStatus(final TemporaryTokenStatus tokenStatus) {
        // The same status returns this; any other status builds a copy that runs the full
        // constructor validation again.
        return this.tokenStatus == tokenStatus
                ? this
                : new TemporaryToken(this.id, this.tokenType, this.userId, this.createdAt, this.expireAt, tokenStatus);
    }
}
