/*
 * Turns the first row seen for a message into that message's fixed fields, then collects its parts
 * and finally produces either an assistant or a user message. MessageRowReducer creates one
 * builder per message id from the first row with that id. It calls add for each row that has a
 * part and calls build once every row has been read. Message columns from later rows of the same
 * id are never read again, so only the first row's values count.
 */
package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.jdbi.v3.core.result.RowView;

/**
 * Accumulates one message's rows across a left-joined (message, part) result set
 * into a {@link Message}; parts are kept in the order they are added.
 */
final class MessageBuilder {
  private final String messageId;
  private final String sessionId;
  private final String role;
  private final long createdAt;
  private final LoopSignal finish;
  private final Message.Interrupted interrupted;
  private final Message.Metadata metadata;
  private final List<Part> parts = new ArrayList<>();

  MessageBuilder(String messageId, RowView rowView) {
    this.messageId = messageId;
    this.sessionId = rowView.getColumn("session_id", String.class);
    this.role = rowView.getColumn("role", String.class);
    // created_at must be non-null, because the Long read here is unboxed into the primitive field.
    this.createdAt = rowView.getColumn("created_at", Long.class);
    // A null or unrecognised finish value falls back to STOP in signalOf.
    this.finish = signalOf(rowView.getColumn("finish", String.class));
    this.interrupted =
        interruptedOf(
            rowView.getColumn("interrupted_type", String.class),
            rowView.getColumn("interrupted_message", String.class));
    // Usage and cost are read for every row's message, but only build's assistant branch uses
    // them.
    this.metadata =
        new Message.Metadata(
            rowView.getColumn("input_tokens", Long.class),
            rowView.getColumn("output_tokens", Long.class),
            rowView.getColumn("cache_read_tokens", Long.class),
            rowView.getColumn("cache_write_tokens", Long.class),
            rowView.getColumn("cost", Double.class));
  }

  void add(Part part) {
    parts.add(part);
  }

  Message build() {
    // Any role other than exactly "assistant", null included, yields a User message, and finish,
    // metadata and interrupted are then dropped.
    if ("assistant".equals(role)) {
      // List.copyOf takes a snapshot, so parts added after build do not change a message that has
      // already been built.
      return new Message.Assistant(
          messageId, sessionId, List.copyOf(parts), finish, metadata, interrupted, createdAt);
    }
    return new Message.User(messageId, sessionId, List.copyOf(parts), createdAt);
  }

  /**
   * Maps the stored finish text to a LoopSignal, for example "COMPACT" gives COMPACT and "DONE"
   * gives STOP.
   */
  private static LoopSignal signalOf(@Nullable String finish) {
    if (finish == null) {
      return LoopSignal.STOP;
    }
    return switch (finish) {
      case "TOOL_CALLS" -> LoopSignal.TOOL_CALLS;
      case "COMPACT" -> LoopSignal.COMPACT;
      case "COMPACT_OVERFLOW" -> LoopSignal.COMPACT_OVERFLOW;
      default -> LoopSignal.STOP;
    };
  }

  /**
   * Yields null when the type is null or unknown, so such a message counts as not interrupted; the
   * message text is passed on even when it is null.
   */
  private static @Nullable Message.Interrupted interruptedOf(
      @Nullable String type, @Nullable String message) {
    if (type == null) {
      return null;
    }
    return switch (type) {
      case "ABORTED" -> new Message.Interrupted.Aborted(message);
      case "FAILED" -> new Message.Interrupted.Failed(message);
      case "PERMISSION_DENIED" -> new Message.Interrupted.PermissionDenied(message);
      default -> null;
    };
  }
}
