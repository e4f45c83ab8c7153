/*
 * Converts assistant chat data among three shapes: stored history messages and blocks, the
 * in-memory `ChatMessage` model, and the wire representations. MapStruct generates the abstract
 * methods as a Jakarta-injectable component, while the default methods hold the polymorphic
 * dispatch that the generator cannot infer. Content blocks are told apart on the wire by a type
 * string ("text", "tool_call", "tool_call_content", "summary_block", "compaction_boundary"), and
 * each direction switches on that string or on the block's Java type. Only text messages convert
 * into `ChatMessage`; explain-error and code messages exist solely as history and wire forms.
 */
package com.quabevel.core.assistantai.core.history;

import com.quabevel.core.assistantai.api.AssistantAiCodeRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainErrorRequestRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryCodeMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryExplainErrorMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryTextMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ContextResourceDataRepresentation;
import com.quabevel.core.assistantai.core.model.ChatMessage;
import com.quabevel.core.assistantai.core.model.ChatRole;
import com.quabevel.core.assistantai.core.model.history.ChatHistoryMessage;
import com.quabevel.core.assistantai.core.model.history.ContextResourceData;
import com.quabevel.core.assistantai.core.model.history.ContextResourceType;
import com.quabevel.core.assistantai.core.model.history.HistoryContentBlock;
import com.quabevel.core.assistantai.core.model.history.block.CompactionBoundaryBlock;
import com.quabevel.core.assistantai.core.model.history.block.SummaryHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.block.TextHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.block.ToolCallHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.block.ToolContentHistoryBlock;
import com.quabevel.core.assistantai.core.model.history.message.CodeMessage;
import com.quabevel.core.assistantai.core.model.history.message.ExplainErrorMessage;
import com.quabevel.core.assistantai.core.model.history.message.TextMessage;
import com.quabevel.core.assistantai.core.rag.api.CatalogItemSuggestion;

import java.util.List;
import java.util.Objects;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "jakarta")
public interface AiHistoryMapper {

  /**
   * A null message maps to null; any `ChatHistoryMessage` subtype other than the three handled
   * here throws `IllegalStateException`.
   */
  default ChatHistoryMessageRepresentation toDto(final ChatHistoryMessage message) {
    return switch (message) {
      case null -> null;
      case TextMessage textMessage -> toRepresentation(textMessage);
      case ExplainErrorMessage explainErrorMessage -> toRepresentation(explainErrorMessage);
      case CodeMessage codeMessage -> toRepresentation(codeMessage);
      default -> throw new IllegalStateException("Unexpected value: " + message);
    };
  }

  ExplainErrorMessage fromExplainErrorRequest(final AssistantAiExplainErrorRequestRepresentation request);

  CodeMessage fromCodeRequest(final AssistantAiCodeRequestRepresentation request, final String parentId);

  ChatHistoryTextMessageRepresentation toRepresentation(final TextMessage message);

  ChatHistoryExplainErrorMessageRepresentation toRepresentation(final ExplainErrorMessage message);

  ChatHistoryCodeMessageRepresentation toRepresentation(final CodeMessage message);

  ContextResourceDataRepresentation toRepresentation(final ContextResourceData resourceData);

  /**
   * These two null-safe overloads let MapStruct convert between the string form and
   * `ContextResourceType` wherever a generated method needs it, such as in `ContextResourceData`
   * mapping.
   */
  default ContextResourceType toRepresentation(final String contextResourceType) {
    if (contextResourceType == null) {
      return null;
    }
    return ContextResourceType.from(contextResourceType);
  }

  default String toRepresentation(final ContextResourceType contextResourceType) {
    if (contextResourceType == null) {
      return null;
    }
    return contextResourceType.toValue();
  }

  ContextResourceData fromRepresentation(final ContextResourceDataRepresentation representation);

  /**
   * Only text representations become a `ChatMessage`; every other kind returns null, which the
   * list overload below drops.
   */
  default ChatMessage map(final ChatHistoryMessageRepresentation message) {
    if (message instanceof ChatHistoryTextMessageRepresentation textMessage) {
      final var historyContentBlocks = textMessage.contentBlocks().stream()
          .map(this::map)
          .toList();

      return new ChatMessage(historyContentBlocks, map(textMessage.role()), false, textMessage.createdAt());
    }
    return null;
  }

  /**
   * The output can be shorter than the input because non-text messages map to null and are
   * filtered out, so list positions do not line up.
   */
  default List<ChatMessage> map(final List<ChatHistoryMessageRepresentation> messages) {
    return messages.stream()
        .map(this::map)
        .filter(Objects::nonNull)
        .toList();
  }

  /**
   * Dispatches on the wire type string; an unknown type throws `IllegalStateException`, and a null
   * type throws `NullPointerException` from the string switch itself.
   */
  default ChatMessage.ContentBlock map(
      final ChatHistoryTextMessageRepresentation.ContentBlockRepresentation contentBlockRepresentation) {
    return switch (contentBlockRepresentation.type()) {
      case "text" -> mapToTextBlock(contentBlockRepresentation);
      case "tool_call_content" -> mapToToolContentBlock(contentBlockRepresentation);
      case "tool_call" -> mapToToolCallBlock(contentBlockRepresentation);
      case "summary_block" -> new ChatMessage.SummaryBlock(contentBlockRepresentation.text());
      // The wire form carries only the summary (in `text`) and `tailStartId`, so the two boolean
      // flags are fixed here; a missing id or summary fails fast with a `NullPointerException`
      // naming the field.
      case "compaction_boundary" -> new ChatMessage.CompactionBoundaryBlock(
          true,
          false,
          java.util.Objects.requireNonNull(
              contentBlockRepresentation.tailStartId(), "CompactionBoundaryBlock.tailStartId must not be null"),
          java.util.Objects.requireNonNull(
              contentBlockRepresentation.text(), "CompactionBoundaryBlock.summary must not be null"));
      default -> throw new IllegalStateException("Unexpected value: " + contentBlockRepresentation.type());
    };
  }

  default ChatMessage.TextBlock mapToTextBlock(
      final ChatHistoryTextMessageRepresentation.ContentBlockRepresentation block) {
    return new ChatMessage.TextBlock(block.text());
  }

  /**
   * This method and `mapToToolCallBlock` copy the same four fields and differ only in the block
   * type they produce.
   */
  default ChatMessage.ToolContentBlock mapToToolContentBlock(
      final ChatHistoryTextMessageRepresentation.ContentBlockRepresentation block) {
    return new ChatMessage.ToolContentBlock(
        block.toolCallId(), block.toolName(), block.text(), block.toolCallArguments());
  }

  default ChatMessage.ToolCallBlock mapToToolCallBlock(
      final ChatHistoryTextMessageRepresentation.ContentBlockRepresentation block) {
    return new ChatMessage.ToolCallBlock(
        block.toolCallId(), block.toolName(), block.text(), block.toolCallArguments());
  }

  TextHistoryBlock map(final ChatMessage.TextBlock block);

  ToolCallHistoryBlock map(final ChatMessage.ToolCallBlock block);

  /**
   * `state` has no source on `ToolContentBlock`, so it is left out of the generated mapping.
   */
  @Mapping(target = "state", ignore = true)
  ToolContentHistoryBlock map(final ChatMessage.ToolContentBlock block);

  /**
   * Because this switch has no default, it must cover every permitted subtype of `ContentBlock`;
   * adding a subtype breaks compilation until a case is added here. A null block throws
   * `NullPointerException`. Arguments are positional: type, text, tool-call id, tool name, args,
   * state, and tail-start id.
   */
  default ChatHistoryTextMessageRepresentation.ContentBlockRepresentation map(
      final ChatMessage.ContentBlock contentBlock) {
    return switch (contentBlock) {
      case ChatMessage.TextBlock textBlock -> new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
          textBlock.type(), textBlock.text(), null, null, null, null, null);
      case ChatMessage.SummaryBlock summaryBlock ->
          new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
              summaryBlock.type(), summaryBlock.text(), null, null, null, null, null);
      // The compaction boundary's summary travels in the text slot and its tail id in the last
      // slot, while its two flags are not sent.
      case ChatMessage.CompactionBoundaryBlock cb ->
          new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
              "compaction_boundary", cb.summary(), null, null, null, null, cb.tailStartId());
      case ChatMessage.ToolCallBlock toolCallBlock ->
          new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
              toolCallBlock.type(),
              toolCallBlock.text(),
              toolCallBlock.toolCallId(),
              toolCallBlock.toolName(),
              toolCallBlock.args(),
              null,
              null);
      case ChatMessage.ToolContentBlock toolContentBlock ->
          new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
              toolContentBlock.type(),
              toolContentBlock.text(),
              toolContentBlock.toolCallId(),
              toolContentBlock.toolName(),
              toolContentBlock.args(),
              null,
              null);
    };
  }

  /**
   * Unlike the path from the wire, this keeps the boundary's `auto` and `overflow` flags as they
   * are; both tool blocks get a null trailing argument.
   */
  default HistoryContentBlock mapToHistoryBlock(final ChatMessage.ContentBlock block) {
    return switch (block) {
      case ChatMessage.TextBlock textBlock -> new TextHistoryBlock(textBlock.text());
      case ChatMessage.SummaryBlock summaryBlock -> new SummaryHistoryBlock(summaryBlock.text());
      case ChatMessage.CompactionBoundaryBlock cb -> new CompactionBoundaryBlock(
          cb.auto(),
          cb.overflow(),
          java.util.Objects.requireNonNull(cb.tailStartId(), "CompactionBoundaryBlock.tailStartId must not be null"),
          java.util.Objects.requireNonNull(cb.summary(), "CompactionBoundaryBlock.summary must not be null"));
      case ChatMessage.ToolCallBlock toolCallBlock -> new ToolCallHistoryBlock(
          toolCallBlock.toolCallId(), toolCallBlock.toolName(), toolCallBlock.text(), toolCallBlock.args(), null);
      case ChatMessage.ToolContentBlock toolContentBlock -> new ToolContentHistoryBlock(
          toolContentBlock.toolCallId(),
          toolContentBlock.toolName(),
          toolContentBlock.text(),
          toolContentBlock.args(),
          null);
    };
  }

  /**
   * `HistoryContentBlock` needs a default branch, so an unhandled subtype fails at runtime with
   * `IllegalStateException` rather than at compile time. A null block maps to null.
   */
  default ChatHistoryTextMessageRepresentation.ContentBlockRepresentation toRepresentation(
      final HistoryContentBlock block) {
    if (block == null) {
      return null;
    }
    return switch (block) {
      case SummaryHistoryBlock summaryBlock -> new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
          "summary_block", summaryBlock.text(), null, null, null, null, null);
      case CompactionBoundaryBlock cb -> new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
          "compaction_boundary", cb.summary(), null, null, null, null, cb.tailStartId());
      case TextHistoryBlock textBlock -> new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
          "text", textBlock.text(), null, null, null, null, null);
      case ToolCallHistoryBlock toolCallBlock -> new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
          "tool_call",
          toolCallBlock.text(),
          toolCallBlock.toolCallId(),
          toolCallBlock.toolName(),
          toolCallBlock.args(),
          null,
          null);
      case ToolContentHistoryBlock toolContentBlock -> new ChatHistoryTextMessageRepresentation.ContentBlockRepresentation(
          "tool_call_content",
          toolContentBlock.text(),
          toolContentBlock.toolCallId(),
          toolContentBlock.toolName(),
          toolContentBlock.args(),
          // The internal enum is uppercase; the wire form is lowercase.
          toolContentBlock.state() != null ? toolContentBlock.state().name().toLowerCase() : null,
          null);
      default -> throw new IllegalStateException("Unexpected value: " + block);
    };
  }

  /**
   * A raw user prompt becomes a single text block.
   */
  default List<HistoryContentBlock> mapFromUserPrompt(final String content) {
    return List.of(new TextHistoryBlock(content));
  }

  /**
   * `id` is not copied from the message, and `createdAt` is taken from the message's `created`
   * field.
   */
  @Mapping(target = "id", ignore = true)
  @Mapping(source = "message.created", target = "createdAt")
  TextMessage toHistoryMessage(final ChatMessage message, final List<CatalogItemSuggestion> knowledgeUsed);

  /**
   * Convenience form that records no knowledge items.
   */
  default TextMessage toHistoryMessage(final ChatMessage message) {
    return toHistoryMessage(message, List.of());
  }

  /**
   * A null role throws `NullPointerException` here.
   */
  default String map(final ChatRole chatRole) {
    return chatRole.getValue();
  }

  default ChatRole map(final String chatRole) {
    return ChatRole.fromValue(chatRole);
  }

  /**
   * Only a `TextMessage` yields a `ChatMessage`; other kinds and null give null through `toDto`
   * followed by the representation mapping.
   */
  default ChatMessage map(final ChatHistoryMessage message) {
    return map(toDto(message));
  }
}
