package com.quabevel.team.common.utils;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

public final class AuthUtil {

    private AuthUtil() {
    }

    /**
     * The client address: the first entry of X-Forwarded-For when a proxy set it, since the
     * proxies append theirs after it; else the address of the peer that connected.
     */
    public static String getIpAddress(HttpServletRequest request, @Nullable String forwardedFor) {
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            return forwardedFor.split(",", 2)[0].trim();
        }
        return request.getRemoteAddr();
    }
}
