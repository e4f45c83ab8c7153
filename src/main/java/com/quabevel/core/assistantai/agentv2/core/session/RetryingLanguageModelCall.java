/*
 * Decorates a LanguageModelCall so that a streaming chat which fails before emitting anything is
 * retried. It uses the maximum attempts, exception predicate and interval function from a
 * resilience4j RetryConfig. Synchronous calls and the context window size go straight to the
 * wrapped model without retry. Each streaming attempt wraps the caller's controller and notes when
 * text, thinking or tool-call output has been forwarded. On error it either starts a new attempt
 * or hands the error to the caller.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.StreamingController;

import io.github.resilience4j.retry.RetryConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

class RetryingLanguageModelCall implements LanguageModelCall {

    private final LanguageModelCall model;
    private final RetryConfig     retryConfig;

    RetryingLanguageModelCall(final LanguageModelCall model,
                              final RetryConfig retryConfig) {
        this.model = model;
        this.retryConfig = retryConfig;
    }

    @Override
    public long contextWindowTokens() {
        return model.contextWindowTokens();
    }

    @Override
    public Message.Assistant chatSync(final BooleanSupplier isAborted) {
        return model.chatSync(isAborted);
    }

    @Override
    public <T> T chatSync(final Class<T> type, final BooleanSupplier isAborted) {
        return model.chatSync(type, isAborted);
    }

    @Override
    public <T> List<T> chatSyncList(final Class<T> element, final BooleanSupplier isAborted) {
        return model.chatSyncList(element, isAborted);
    }

    @Override
    public void chatStreaming(final StreamingController outer) {
        attempt(outer, 0);
    }

    private void attempt(final StreamingController outer, final int attemptNumber) {
        // A fresh flag is made for each attempt. Once any delta or tool request reaches the
        // caller, a later error is passed on rather than retried, because the caller has already
        // received partial output.
        var hasContent = new AtomicBoolean(false);

        model.chatStreaming(new StreamingController() {
            @Override
            public boolean isAborted() {
                return outer.isAborted();
            }

            @Override
            public void onTextDelta(final String delta) {
                hasContent.set(true);
                outer.onTextDelta(delta);
            }

            @Override
            public void onThinkingDelta(final String delta) {
                hasContent.set(true);
                outer.onThinkingDelta(delta);
            }

            @Override
            public void onToolCallRequested(final String id, final String name, final Map<String, Object> input) {
                hasContent.set(true);
                outer.onToolCallRequested(id, name, input);
            }

            @Override
            public void onFinished(final LoopSignal signal, final long inputTokens, final long outputTokens,
                                   final long cacheReadTokens, final long cacheWriteTokens, final double cost) {
                outer.onFinished(signal, inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens, cost);
            }

            @Override
            public void onContextOverflow() {
                outer.onContextOverflow();
            }

            @Override
            public void onError(final Throwable error) {
                // Retry only if nothing has been streamed to the caller yet
                if (!outer.isAborted() && !hasContent.get() && canRetry(error, attemptNumber)) {
                    // Attempts are counted from zero, so next is the retry number that is reported
                    // to the caller and fed to the interval function.
                    final int next = attemptNumber + 1;
                    outer.onRetrying(next, error);
                    final long delayMs = delayMillis(next);
                    if (delayMs > 0) {
                        try {
                            Thread.sleep(delayMs);
                        } catch (final InterruptedException ex) {
                            // Restores the interrupt flag and reports the interruption instead of
                            // the original error, which ends the retries.
                            Thread.currentThread().interrupt();
                            outer.onError(ex);
                            return;
                        }
                    }
                    // The next attempt starts from inside this error callback, on whichever thread
                    // the model uses to report errors, so the sleep above blocks that thread.
                    attempt(outer, next);
                } else {
                    outer.onError(error);
                }
            }
        });
    }

    private boolean canRetry(final Throwable error, final int attemptsDone) {
        // With getMaxAttempts 3: after attempt 0 fails, 1 < 3 allows a retry; after attempt 1
        // fails, 2 < 3 allows another; after attempt 2 fails, 3 < 3 stops. That gives three calls
        // in total.
        return attemptsDone + 1 < retryConfig.getMaxAttempts()
               && retryConfig.getExceptionPredicate().test(error);
    }

    private long delayMillis(final int attempt) {
        final Function<Integer, Long> fn = retryConfig.getIntervalFunction();
        // Without an interval function, retries start immediately.
        return fn != null ? fn.apply(attempt) : 0L;
    }
}
