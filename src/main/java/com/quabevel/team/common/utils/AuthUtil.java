/*
 * Picks a request's client address from a forwarded-for header value, falling back to the
 * connection's peer.
 */
package com.quabevel.team.common.utils;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

public final class AuthUtil {

    private AuthUtil() {
    }

    /**
     * The client address: the last entry of X-Forwarded-For when a proxy set it, since that is
     * the one the nearest proxy appended; else the address of the peer that connected.
     */
    public static String getIpAddress(HttpServletRequest request, @Nullable String forwardedFor) {
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            // For "a, b" the text after the last comma, "b", is returned; with no comma
            // lastIndexOf gives -1, so the whole value is trimmed and returned.
            return forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
        }
        return request.getRemoteAddr();
    }
}
