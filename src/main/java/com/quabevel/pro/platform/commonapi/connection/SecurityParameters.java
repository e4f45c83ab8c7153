/*
 * Names at most one secured and one sensitive parameter key and answers, by exact and
 * case-sensitive key comparison, whether a given key is one of them.
 */
package com.quabevel.pro.platform.commonapi.connection;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Which connection value is secured (never sent back to clients, kept only where it was entered) and which is
 * sensitive (kept per user for shared connections). Either may be null.
 */
public record SecurityParameters(@Nullable String securedParameter, @Nullable String sensitiveParameter) {
    /**
     * Password is the secured key and user the sensitive one.
     */
    public static final SecurityParameters USER_AND_PASSWORD = new SecurityParameters("password", "user");

    public boolean isSecured(String key) {
        return Objects.equals(securedParameter, key);
    }

    public boolean isSecuredOrSensitive(String key) {
        // A secured key also passes, so this is the wider of the two checks.
        return isSecured(key) || Objects.equals(sensitiveParameter, key);
    }
}
