/*
 * Immutable Lombok @Value wrapper, so two contexts with equal connection ids are equal and hash
 * alike.
 */
package com.quabevel.pro.externalfs.api;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * The connection a file system call is made for; file systems key per-connection state (such as
 * held sign-in tokens) on it.
 */
@Value
public class Context {
    @Nullable
    String connectionId;

    public static Context createContext(@Nullable String connectionId) {
        // Same as the constructor; a null connection id is accepted.
        return new Context(connectionId);
    }
}
