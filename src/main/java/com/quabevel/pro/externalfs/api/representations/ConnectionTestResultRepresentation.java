/*
 * Result of a connection test, built through two static factories rather than the constructors.
 */
package com.quabevel.pro.externalfs.api.representations;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Outcome of a connection test; reason tells the user why it failed.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionTestResultRepresentation {
    private boolean success;
    @Nullable
    private String reason;

    public static ConnectionTestResultRepresentation success() {
        // A success always has a null reason.
        return new ConnectionTestResultRepresentation(true, null);
    }

    public static ConnectionTestResultRepresentation failure(String reason) {
        // A failure carries the given reason, whatever its value, null included.
        return new ConnectionTestResultRepresentation(false, reason);
    }
}
