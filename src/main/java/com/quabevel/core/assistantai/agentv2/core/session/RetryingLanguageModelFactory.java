/*
 * Decorator over another LanguageModelFactory: create delegates to it, then wraps the returned
 * call in RetryingLanguageModelCall with one shared RetryConfig. retryFrom turns the project's
 * LlmRetryConfig into that resilience4j config.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.LlmRetryConfig;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.TerminalQuabevelRuntimeException;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.RetryConfig;

import java.util.List;

/** Wraps every call the delegate factory builds so that a failed streaming call is tried again. */
class RetryingLanguageModelFactory implements LanguageModelFactory {

    private final LanguageModelFactory delegate;
    private final RetryConfig retryConfig;

    RetryingLanguageModelFactory(LanguageModelFactory delegate, RetryConfig retryConfig) {
        this.delegate = delegate;
        this.retryConfig = retryConfig;
    }

    /** Exponential backoff; terminal errors (bad key, unknown model, …) and aborts are not retried. */
    static RetryConfig retryFrom(LlmRetryConfig config) {
        // maxAttempts counts the first call too. The wait before retry n is initialDelay times the
        // multiplier to the power n-1, so 500 ms with 3.0 gives 500 ms and then 1.5 s. Every
        // exception type other than the two excluded here is retried.
        return RetryConfig.custom()
                .maxAttempts(config.maxAttempts())
                .intervalFunction(IntervalFunction.ofExponentialBackoff(
                        config.initialDelay(), config.backoffMultiplier()))
                .retryOnException(e -> !(e instanceof TerminalQuabevelRuntimeException)
                        && !(e instanceof QuabevelAbortedException))
                .build();
    }

    @Override
    public LanguageModelCall create(AgentConfig config, List<Message> messages, List<ToolDefinition> tools) {
        // The delegate builds the call first, and the wrapper only adds retries; every call shares
        // the same RetryConfig.
        return new RetryingLanguageModelCall(delegate.create(config, messages, tools), retryConfig);
    }
}
