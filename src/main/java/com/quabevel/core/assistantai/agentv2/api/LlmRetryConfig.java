package com.quabevel.core.assistantai.agentv2.api;

import java.time.Duration;

/** How often and how far apart a failed streaming model call is tried again. */
public record LlmRetryConfig(int maxAttempts, Duration initialDelay, double backoffMultiplier) {

    /** Three calls at most, waiting 1 s and then 2 s between them. */
    public static final LlmRetryConfig DEFAULT = new LlmRetryConfig(3, Duration.ofSeconds(1), 2.0);
}
