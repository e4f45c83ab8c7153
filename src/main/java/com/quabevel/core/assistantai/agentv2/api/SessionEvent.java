package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.event.api.LocalNotification;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Event of a {@link Session}.
 *
 *
 */
public sealed interface SessionEvent
		extends
			LocalNotification
		permits
		  SessionEvent.MessagePartDeltaEvent,
		  SessionEvent.MessagePartPatchEvent,
		  SessionEvent.MessagePartUpdatedEvent,
		  SessionEvent.StepStartedEvent,
		  SessionEvent.StepFinishedEvent,
		  SessionEvent.SessionStatusEvent,
		  SessionEvent.PermissionAskedEvent,
		  SessionEvent.ConfirmationAskedEvent,
		  SessionEvent.QuestionAskedEvent,
		  SessionEvent.CompactionStartedEvent,
		  SessionEvent.CompactionFinishedEvent,
		  SessionEvent.ToolStartedEvent,
		  SessionEvent.ToolFinishedEvent,
		  SessionEvent.ToolsPlannedEvent,
		  SessionEvent.PhaseReachedEvent,
		  SessionEvent.PhaseLoggedEvent,
		  SessionEvent.SessionMetadataUpdatedEvent {

	String sessionId();
	String userId();

	/**
	 * The convenience constructors fill this with System.nanoTime(), so it is a monotonic reading,
	 * not wall-clock time. Only ordering and differences within one JVM mean anything, and it
	 * cannot be turned into a date.
	 */
	long publishedAt();

	/**
	 * Status on session processing.
	 *
	 *
	 */
	enum StatusType {
		IDLE, BUSY, RETRY
	}

	/**
	 * Delta change to a part.
	 *
	 */
	record MessagePartDeltaEvent(
			String sessionId,
			String userId,
			String messageId,
			String partId,
			String field,
			String delta,
			long publishedAt) implements SessionEvent {
		public MessagePartDeltaEvent(
				String sessionId,
				String userId,
				String messageId,
				String partId,
				String field,
				String delta) {
			// Every convenience constructor stamps publishedAt when the event object is built, not
			// when it is delivered. To keep an earlier stamp, call the canonical constructor with
			// it.
			this(sessionId, userId, messageId, partId, field, delta, System.nanoTime());
		}
	}

	/**
	 * Patch event to update title, metadata and/or output of a tool part.
	 *
	 * <p>
	 * Provided by tool implementation.
	 *
	 */
	record MessagePartPatchEvent(
			String sessionId,
			String userId,
			String messageId,
			String partId,
			@Nullable
			String title,
			@Nullable
			Map<String, Object> metadata,
			@Nullable
			String output,
			long publishedAt) implements SessionEvent {
		public MessagePartPatchEvent(
				String sessionId,
				String userId,
				String messageId,
				String partId,
				@Nullable
				String title,
				@Nullable
				Map<String, Object> metadata,
				@Nullable
				String output) {
			// title, metadata and output are each nullable, so one patch may carry any subset of
			// the three.
			this(sessionId, userId, messageId, partId, title, metadata, output, System.nanoTime());
		}
	}

	/**
	 * Updated a part.
	 *
	 */
	record MessagePartUpdatedEvent(
			String sessionId,
			String userId,
			String messageId,
			Part part,
			long publishedAt)
			implements
				SessionEvent {
		public MessagePartUpdatedEvent(
				String sessionId,
				String userId,
				String messageId,
				Part part) {
			this(sessionId, userId, messageId, part, System.nanoTime());
		}
	}

	/**
	 * Assistant step started after initiating a LLM interaction.
	 *
	 */
	record StepStartedEvent(
			String sessionId,
			String userId,
			String messageId,
			String agentId,
			long publishedAt)
			implements
				SessionEvent {
		public StepStartedEvent(String sessionId, String userId, String messageId, String agentId) {
			this(sessionId, userId, messageId, agentId, System.nanoTime());
		}
	}

	/**
	 * Assistant step finished after a LLM interaction.
	 * <p>
	 * Either by completing a turn. Or to further iterate with the
	 * LLM, triggered a tool interaction.
	 *
	 */
	record StepFinishedEvent(
			String sessionId,
			String userId,
			String messageId,
			LoopSignal	reason,
			long inputTokens,
			long outputTokens,
			double cost,
			long publishedAt)
			implements
				SessionEvent {
		public StepFinishedEvent(
				String sessionId,
				String userId,
				String messageId,
				LoopSignal reason,
				long inputTokens,
				long outputTokens,
				double cost) {
			// Token counts and cost are stored as given, with no range check.
			this(sessionId, userId, messageId, reason, inputTokens, outputTokens, cost, System.nanoTime());
		}
	}

	/**
	 * Status of the session.
	 *
	 */
	record SessionStatusEvent(
			String sessionId,
			String userId,
			StatusType status,
			long publishedAt)
			implements
				SessionEvent {
		public SessionStatusEvent(
				String sessionId,
				String userId,
				StatusType status) {
			// status is one of IDLE, BUSY or RETRY from StatusType.
			this(sessionId, userId, status, System.nanoTime());
		}
	}

	/**
	 * Permission question was asked.
	 *
	 * <p>Join point for external procedure (playbook) and human in the loop.
	 *
	 */
	record PermissionAskedEvent(
			String sessionId,
			String parentSessionId,
			String userId,
			String requestId,
			String runId,
			String toolName,
			String permission,
			long publishedAt)
			implements
				SessionEvent {
		/**
		 * Argument order differs from most events here: parentSessionId sits between sessionId and
		 * userId. All of them are Strings, so swapped arguments still compile.
		 */
		public PermissionAskedEvent(
				String sessionId,
				String parentSessionId,
				String userId,
				String requestId,
				String runId,
				String toolName,
				String permission) {
			this(sessionId, parentSessionId, userId, requestId, runId, toolName, permission, System.nanoTime());
		}
	}

	/**
	 * Confirmation question was asked.
	 *
	 * <p>Join point for external procedure (playbook) and human in the loop.
	 *
	 */
	record ConfirmationAskedEvent(
			String sessionId,
			String parentSessionId,
			String userId,
			String requestId,
			String runId,
			String content,
			boolean adjustable,
			long publishedAt)
			implements
				SessionEvent {
		/**
		 * Same sessionId, parentSessionId, userId order as PermissionAskedEvent; adjustable is
		 * passed through unchanged.
		 */
		public ConfirmationAskedEvent(
				String sessionId,
				String parentSessionId,
				String userId,
				String requestId,
				String runId,
				String content,
				boolean adjustable) {
			this(sessionId, parentSessionId, userId, requestId, runId, content, adjustable, System.nanoTime());
		}
	}

	/**
	 * Question was asked.
	 *
	 * <p>Join point for external procedure (playbook) and human in the loop.
	 *
	 */
	record QuestionAskedEvent(
			String sessionId,
			String parentSessionId,
			String userId,
			String requestId,
			String runId,
			List<SuspensionRequest.Question> questions,
			long publishedAt)
			implements
				SessionEvent {
		public QuestionAskedEvent(
				String sessionId,
				String parentSessionId,
				String userId,
				String requestId,
				String runId,
				List<SuspensionRequest.Question> questions) {
			// The questions list is stored as passed, not copied.
			this(sessionId, parentSessionId, userId, requestId, runId, questions, System.nanoTime());
		}
	}

	/**
	 * Started compacting the history of a session into an executive summary
	 * with the intent of reducing the in context memory.
	 *
	 */
	record CompactionStartedEvent(
			String sessionId,
			String userId,
			long publishedAt)
			implements
				SessionEvent {
		public CompactionStartedEvent(String sessionId, String userId) {
			// Carries no compaction id, so a start can only be matched to its finish by sessionId
			// and order.
			this(sessionId, userId, System.nanoTime());
		}
	}

	/**
	 * Finished the compaction of the history.
	 *
	 */
	record CompactionFinishedEvent(
			String sessionId,
			String userId,
			long publishedAt)
			implements
				SessionEvent {
		public CompactionFinishedEvent(String sessionId, String userId) {
			this(sessionId, userId, System.nanoTime());
		}
	}

	/**
	 * A tool started to run.
	 *
	 * <p>
	 * Note, there is an upstream design question here.<br/>
	 * Should the up-stream event accommodate hidden recording of an input that
	 * may have information that the external user shouldn't see?<br/>
	 * Generally this argument should see information that the external user can see.<br/>
	 * A mitigation could be to apply redaction and other treatments in the given implementation.<br/>
	 * Another approach would be to add another event or another field notes for this that doesn't
	 * go upstream to the LLM.
	 *
	 */
	record ToolStartedEvent(
			String sessionId,
			String userId,
			String runId, // optional
			String executionId,
			String toolName,
			String description,
			String title,
			Map<String, Object> arguments,
			long publishedAt)
			implements
				SessionEvent {
		public ToolStartedEvent(
				String sessionId,
				String userId,
				String runId,
				String executionId,
				String toolName,
				String description,
				String title,
				Map<String, Object> arguments) {
			this(sessionId, userId, runId, executionId, toolName, description, title, arguments, System.nanoTime());
		}
		/**
		 * Defaults arguments to an empty, immutable Map.of().
		 */
		public ToolStartedEvent(
				String sessionId,
				String userId,
				String runId,
				String executionId,
				String toolName,
				String description,
				String title) {
			this(sessionId, userId, runId, executionId, toolName, description, title, Map.of());
		}
		/**
		 * Defaults title to "" and, through the overload above, arguments to an empty map.
		 */
		public ToolStartedEvent(
				String sessionId,
				String userId,
				String runId,
				String executionId,
				String toolName,
				String description) {
			this(sessionId, userId, runId, executionId, toolName, description, "");
		}
	}

	/**
	 * A tool finished running.
	 */
	record ToolFinishedEvent(
			String sessionId,
			String userId,
			String runId, // optional
			String executionId,
			String toolName,
			String response,
			ToolPartState state,
			String title,
			Map<String, Object> metadata,
			long publishedAt)
			implements
				SessionEvent {
		public ToolFinishedEvent(
				String sessionId,
				String userId,
				String runId,
				String executionId,
				String toolName,
				String response,
				ToolPartState state,
				String title,
				Map<String, Object> metadata) {
			this(sessionId, userId, runId, executionId, toolName, response, state, title, metadata, System.nanoTime());
		}
		public ToolFinishedEvent(
				String sessionId,
				String userId,
				String runId,
				String executionId,
				String toolName,
				String response,
				ToolPartState state,
				String title) {
			// Defaults metadata to an empty, immutable map and stamps publishedAt here directly
			// rather than through the overload above.
			this(sessionId, userId, runId, executionId, toolName, response, state, title, Map.of(), System.nanoTime());
		}
	}

	/**
	 * Tool calls the model wants to make, and how to present each one
	 * before it runs. Lets a UI show the full plan up front and populate
	 * each call's progress panel.
	 */
	record ToolsPlannedEvent(
			String sessionId,
			String userId,
			String runId,
			String messageId,
			List<PlannedCall> calls,
			long publishedAt)
			implements
				SessionEvent {
		public ToolsPlannedEvent(
				String sessionId,
				String userId,
				String runId,
				String messageId,
				List<PlannedCall> calls) {
			// The calls list is stored as passed, not copied.
			this(sessionId, userId, runId, messageId, calls, System.nanoTime());
		}

		/** One planned tool call: its id and how to present it before running. */
		public record PlannedCall(
				String toolCallId, String toolName, ToolCallOverview overview) {
		}
	}

	/**
	 * A phase of a running tool (and its inner workflow) was reached —
	 * e.g. "Validating network".
	 */
	record PhaseReachedEvent(
			String sessionId,
			String userId,
			String runId,
			String messageId,
			String toolCallId,
			ToolPhase phase,
			long publishedAt)
			implements
				SessionEvent {
		public PhaseReachedEvent(
				String sessionId,
				String userId,
				String runId,
				String messageId,
				String toolCallId,
				ToolPhase phase) {
			this(sessionId, userId, runId, messageId, toolCallId, phase, System.nanoTime());
		}
	}

	/**
	 * A log line emitted inside a phase may be sent to the user.
	 */
	record PhaseLoggedEvent(
			String sessionId,
			String userId,
			String runId,
			String messageId,
			String toolCallId,
			String phaseId,
			String message,
			Instant happenedAt,
			long publishedAt)
			implements
				SessionEvent {
		public PhaseLoggedEvent(
				String sessionId,
				String userId,
				String runId,
				String messageId,
				String toolCallId,
				String phaseId,
				String message,
				Instant happenedAt) {
			// happenedAt is the tool's own Instant, while publishedAt is a nanoTime reading. The
			// two come from different clocks and cannot be compared or subtracted.
			this(sessionId, userId, runId, messageId, toolCallId, phaseId, message, happenedAt, System.nanoTime());
		}
	}

	/**
	 * The session's client-owned metadata changed — the title and/or the
	 * summary.
	 */
	record SessionMetadataUpdatedEvent(
			String sessionId,
			String userId,
			String title,
			String summary,
			long publishedAt)
			implements
				SessionEvent {
		public SessionMetadataUpdatedEvent(
				String sessionId,
				String userId,
				String title,
				String summary) {
			// title and summary are stored as given; unlike SessionInfo, null is not turned into
			// an empty string here.
			this(sessionId, userId, title, summary, System.nanoTime());
		}
	}
}
