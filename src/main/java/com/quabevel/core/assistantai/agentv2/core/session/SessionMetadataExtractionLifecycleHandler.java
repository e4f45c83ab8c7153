/*
 * Lifecycle handler that, when an agent loop starts, asks a model to refresh the session's title
 * and summary from the latest exchange, then forwards the event to the wrapped handler. Extraction
 * loads the stored session and takes the last user and assistant texts from the history. It passes
 * them, with the old title and summary, to SessionMetadataExtractor. Changed fields are written
 * through SessionRepository, and a metadata-updated event is published only when the repository
 * reports a change. Exceptions inside extraction are logged, not rethrown.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler;
import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.threading.core.ThreadContextManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SessionMetadataExtractionLifecycleHandler extends DelegatingSessionPromptLifecircleHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SessionMetadataExtractionLifecycleHandler.class);

    private final SessionMetadataExtractor extractor;
    private final SessionRepository        repository;
    private final EventPublisher           eventPublisher;
    private final String                   modelSpec;
    private final ThreadContextManager     threadContextManager;

    SessionMetadataExtractionLifecycleHandler(final SessionMetadataExtractor extractor,
                                              final SessionRepository repository,
                                              final EventPublisher eventPublisher,
                                              final String modelSpec,
                                              final ThreadContextManager threadContextManager,
                                              final PromptLifecycleHandler delegate) {
        super(delegate);
        this.extractor = extractor;
        this.repository = repository;
        this.eventPublisher = eventPublisher;
        this.modelSpec = modelSpec;
        this.threadContextManager = threadContextManager;
    }

    @Override
    public void onLoopStarted(final String sessionId,
                              final String runId,
                              final String userId,
                              final List<Message> history) throws InterruptedException {
        // Extraction goes through threadContextManager.run, and the delegate is notified only
        // after run returns.
        threadContextManager.run(() -> extract(sessionId, userId, history));
        super.onLoopStarted(sessionId, runId, userId, history);
    }

    private void extract(final String sessionId, final String userId, final List<Message> history) {
        try {
            // If the session is missing from the repository there is nothing to update, so
            // extraction stops without logging.
            final SessionInfo session = repository.getSession(sessionId).orElse(null);
            if (session == null) {
                return;
            }

            final var previousTitle   = session.title();
            final var previousSummary = session.summary();

            // Uses the full history as passed in, not the compacted view, to find the last user
            // and assistant text.
            final var sessionHistory = new SessionHistory(sessionId, history);
            final var lastUserText      = sessionHistory.lastText(Message.User.class);
            final var lastAssistantText = sessionHistory.lastText(Message.Assistant.class);

            extractor.extract(modelSpec, previousTitle, previousSummary, lastUserText, lastAssistantText)
                    .ifPresent(extraction -> updateExtractedMetadata(sessionId, userId, extraction));
        } catch (Exception e) {
            // Any exception from the repository, the model or the update is logged with the
            // session id and swallowed, so the loop start continues.
            LOG.warn("Session metadata extraction failed: sessionId={}", sessionId, e);
        }
    }

    private void updateExtractedMetadata(final String sessionId,
                                         final String userId,
                                         final SessionMetadataExtractor.Extraction e) {
        // Unchanged fields are sent as null. The title and summary placed in the event come from
        // the repository's result, not directly from the extraction.
        var update = new SessionRepository.MetadataUpdate(
                e.titleChanged()    ? e.title()   : null,
                e.summaryChanged() ? e.summary() : null);
        final var result = repository.updateMetadata(sessionId, update);
        if (result.any()) {
            eventPublisher.publish(new SessionEvent.SessionMetadataUpdatedEvent(
                    sessionId, userId, result.title(), result.summary()));
        }
    }

}
