/*
 * Immutable value pairing a required creation instant with a nullable completion instant; NonFinal
 * keeps it subclassable.
 */
package com.quabevel.team.user.api;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class LastSyncRepresentation {
    @Nonnull
    Instant createdOn;

    @Nullable
    Instant completedOn;
}
