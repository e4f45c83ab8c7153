package com.quabevel.core.assistantai.agentv2.core.permission;

import com.quabevel.core.assistantai.agentv2.api.ConfirmResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.SessionPermission;
import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.core.assistantai.agentv2.core.session.SessionRunCoordinator;
import com.quabevel.pro.id.api.IdGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Parks a session behind a permission, question or confirmation request and resumes it once the
 * external system replies.
 */
public class SuspensionGate {

    // 7 days
    private static final long SUSPENSION_TIMEOUT_MS = 7L * 24 * 60 * 60 * 1000;

    private final SessionRunCoordinator runCoordinator;
    private final IdGenerator idGenerator;
    private final SessionPermission sessionPermission;

    public SuspensionGate(
            SessionRunCoordinator runCoordinator,
            IdGenerator idGenerator,
            SessionPermission sessionPermission) {
        this.runCoordinator = runCoordinator;
        this.idGenerator = idGenerator;
        this.sessionPermission = sessionPermission;
    }

    /**
     * Checks whether a permission is already allowed in this session or its parent, and if not,
     * parks the session and blocks until the user replies. Returns the user's decision.
     * Uses {@code permission} as the cache key.
     *
     * @param sessionId        session parked if the prompt is shown
     * @param parentSessionId  parent session, may be null
     * @param runId            run that owns the turn
     * @param permission       the permission string
     */
    public PermissionResult askForPermission(
            String sessionId,
            String parentSessionId,
            String userId,
            String runId,
            String toolName,
            String permission) {
        // The raw permission string doubles as the cache key.
        return askForPermission(sessionId, parentSessionId, userId, runId, toolName, permission, permission);
    }

    /**
     * Like {@link #askForPermission(String, String, String, String, String, String)} but uses
     * {@code cacheKey} for the permission store lookup, allowing finer granularity than the
     * raw permission string.
     */
    public PermissionResult askForPermission(
            String sessionId, String parentSessionId, String userId, String runId, String toolName, String permission, String cacheKey) {
        // Already permanently allowed for this sessionId or its parent
        if (isAlreadyAllowed(sessionId, cacheKey) || isAlreadyAllowed(parentSessionId, cacheKey))
            return PermissionResult.ALLOW_SESSION;

        // A fresh id per request lets the reply be correlated to this particular prompt.
        String requestId = idGenerator.generate();
        SuspensionRequest req = new SuspensionRequest.PermissionRequest(requestId, sessionId, parentSessionId, userId, runId, toolName, permission, cacheKey);

        // Parked before waiting so the reply can be matched by request id.
        runCoordinator.park(req);
        return await(req, parentSessionId);
    }

    private boolean isAlreadyAllowed(String sessionId, String permission) {
        // A null session id (e.g. no parent) never counts as allowed, and only a stored
        // ALLOW_SESSION counts; any other stored decision re-prompts.
        return sessionId != null && sessionPermission.findPermissionDecision(sessionId, permission)
                .filter(r -> r == PermissionResult.ALLOW_SESSION)
                .isPresent();
    }

    public List<SuspensionReply.QuestionAnswer> question(
            String sessionId, String parentSessionId, String userId, String runId,
            List<SuspensionRequest.Question> questions) {
        String requestId = idGenerator.generate();
        SuspensionRequest req = new SuspensionRequest.QuestionRequest(requestId, sessionId, parentSessionId, userId, runId, questions);

        runCoordinator.park(req);

        // After the 7-day timeout this returns an empty answer list, which the loop below pads.
        SuspensionReply reply = runCoordinator.waitForReply(requestId, SUSPENSION_TIMEOUT_MS)
                .orElse(new SuspensionReply.Answer(requestId, List.of()));

        if (reply instanceof SuspensionReply.Answer a) {
            // Pad any missing answers with empty ones
            ArrayList<SuspensionReply.QuestionAnswer> answers = new ArrayList<>(a.answers());
            // Example: 3 questions and 1 answer gives empty answers for questions 2 and 3; surplus
            // answers are kept.
            while (answers.size() < questions.size()) {
                answers.add(new SuspensionReply.QuestionAnswer(List.of(), null, questions.get(answers.size())));
            }
            return List.copyOf(answers);
        }

        // Any reply type other than Answer is a state error, not a silent empty result.
        throw new IllegalStateException("Expected Answer reply for " + requestId + ", got: " + reply.getClass().getSimpleName());
    }

    public ConfirmResult confirm(
            String sessionId, String parentSessionId, String userId, String runId,
            String content, boolean adjustable) {
        String requestId = idGenerator.generate();
        SuspensionRequest req = new SuspensionRequest.ConfirmationRequest(
                requestId, sessionId, parentSessionId, userId, runId, content, adjustable);

        runCoordinator.park(req);

        SuspensionReply reply = runCoordinator
                .waitForReply(requestId, SUSPENSION_TIMEOUT_MS)
                .orElse(new SuspensionReply.Confirmation(requestId, SuspensionReply.Confirmation.Action.REJECT, "Timeout"));

        if (reply instanceof SuspensionReply.Confirmation c) {
            return switch (c.action()) {
                case CONFIRM -> new ConfirmResult.Confirmed();
                case REJECT -> new ConfirmResult.Rejected();
                // ADJUST with no message yields "", never null.
                case ADJUST -> new ConfirmResult.Adjusted(c.message() != null ? c.message() : "");
            };
        }

        throw new IllegalStateException(
                "Expected Confirmation reply for " + requestId + ", got: " + reply.getClass().getSimpleName());
    }

    private PermissionResult await(SuspensionRequest req, String parentSessionId) {
        SuspensionReply reply = runCoordinator
                .waitForReply(req.id(), SUSPENSION_TIMEOUT_MS)
                .orElse(new SuspensionReply.Permission(req.id(), SuspensionReply.Permission.Action.REJECT, "Timeout"));

        if (reply instanceof SuspensionReply.Permission p) {
            PermissionResult result = switch (p.action()) {
                case ALWAYS -> {
                    // Save always-allow to the parent session when there is one
                    if (req instanceof SuspensionRequest.PermissionRequest pr) {
                        // Stored on the parent when there is one, so other sessions under the same
                        // parent also see it, since the lookup checks the parent.
                        String owner = parentSessionId != null ? parentSessionId : pr.sessionId();
                        sessionPermission.savePermissionDecision(owner, pr.permissionKey(), PermissionResult.ALLOW_SESSION);
                    }
                    yield PermissionResult.ALLOW_SESSION;
                }
                // ONCE is not persisted; the next call prompts again.
                case ONCE -> PermissionResult.ALLOW;
                case REJECT -> PermissionResult.DENY;
            };
            return result;
        }

        throw new IllegalStateException(
                "Expected Permission reply for " + req.id() + ", got: " + reply.getClass().getSimpleName());
    }
}
