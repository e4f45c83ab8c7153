/*
 * Holds the connect and response timeouts for a directory connection, in milliseconds going by the
 * defaults' names; defaultRule gives 30 seconds for each.
 */
package com.quabevel.team.user.core.domain.model.directory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ConnectionRule {

    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 30_000;
    private static final int DEFAULT_RESPONSE_TIMEOUT_MS = 30_000;

    /**
     * The no-args constructor leaves both at 0.
     */
    int connectTimeout;

    int responseTimeout;

    public static ConnectionRule defaultRule() {
        return new ConnectionRule(DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_RESPONSE_TIMEOUT_MS);
    }
}
