package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Request to continue processing at a later time.
 *
 *
 */
public sealed interface SuspensionRequest permits
		SuspensionRequest.PermissionRequest,
		SuspensionRequest.QuestionRequest,
		SuspensionRequest.ConfirmationRequest {

	/**
	 * The record accessors below implement these methods; every request kind carries session, user
	 * and run.
	 */
	String id();
	String sessionId();
	String userId();
	String runId();

	/**
	 * Parent session, or the session itself if it is the root session.
	 */
	String parentSessionId();


	/**
	 * Request permission during processing agent.
	 *
	 */
	record PermissionRequest(
			String id,
			String sessionId,
			String parentSessionId,
			String userId,
			String runId,
			String toolName,
			String permission,
			String permissionKey)
			implements
				SuspensionRequest {
		
		/**
		 * For callers without a separate key.
		 */
		public PermissionRequest(
				String id,
				String sessionId,
				String parentSessionId,
				String userId,
				String runId,
				String toolName,
				String permission) {
			// The permission text doubles as permissionKey. Use the canonical constructor when the
			// key must differ from the displayed text.
			this(id, sessionId, parentSessionId, userId, runId, toolName, permission, permission);
		}
	}

	/**
	 * A question request was made during processing.
	 *
	 */
	record QuestionRequest(
			String id,
			String sessionId,
			String parentSessionId,
			String userId,
			String runId,
			List<Question> questions)
			implements
				SuspensionRequest {}

	/**
	 * Question of a {@link SuspensionRequest}.
	 *
	 */
	record Question(
			String id,
			String question,
			@Nullable
			List<QuestionOption> options,
			boolean multiple) {
	}

	/**
	 * Option of a {@link Question}.
	 *
	 */
	record QuestionOption(
			String id,
			String title,
			String description) {
	}

	/**
	 * Request to confirm whether to apply changes.
	 *
	 */
	record ConfirmationRequest(
			String id,
			String sessionId,
			String parentSessionId,
			String userId,
			String runId,
			String content,
			boolean adjustable)
			implements
				SuspensionRequest {
	}
}
