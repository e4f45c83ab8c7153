/*
 * Static helper for the one-shot calls. The caller passes the builder of its tracking record, the
 * caught exception and whether the user is an admin, and then throws what comes back. The builder
 * is marked failed, with the exception's simple class name, before any mapping, so every path
 * records the failure. Provider exceptions get a stable error code and a message chosen by role,
 * and checked exceptions are wrapped with the code unknown.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.core.tracking.TrackingParameters;

import dev.langchain4j.exception.AuthenticationException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.exception.RateLimitException;

import java.util.Objects;

/**
 * Turns a failed one-shot call into the exception the caller gets, and records the failure in the
 * call's tracking parameters.
 */
public final class MultiModelExceptionHandler {

    private MultiModelExceptionHandler() {
    }

    /**
     * Errors of the model provider become AssistantAiException; only admins, who configure the
     * providers, see the provider's own message. Other runtime exceptions pass unchanged.
     */
    public static RuntimeException handle(final TrackingParameters.TrackingParametersBuilder trackingParameters,
            final Exception e, final boolean isAdmin) {
        // The shared builder changes first, so tracking is filled even when the exception passes
        // through unchanged; for example, a RateLimitException records errorType
        // RateLimitException.
        trackingParameters.isExecutedSuccessfully(false).errorType(e.getClass().getSimpleName());
        if (e instanceof LangChain4jException providerError) {
            // Cases match in order; any other provider exception, including the base type itself,
            // gets provider_error.
            final String code = switch (providerError) {
                case AuthenticationException ignored -> "authentication_failed";
                case RateLimitException ignored -> "rate_limit_exceeded";
                case ModelNotFoundException ignored -> "model_not_found";
                default -> "provider_error";
            };
            final String message = isAdmin
                    ? messageOf(providerError)
                    : "The AI provider could not answer the request. Ask your administrator to check the AI Assistant settings.";
            return new AssistantAiException(null, message, code, providerError);
        }
        if (e instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        return new AssistantAiException(null, messageOf(e), "unknown", e);
    }

    /** An error may have no message (such as a host that does not resolve); its type then names it. */
    private static String messageOf(final Exception e) {
        return Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName());
    }
}
