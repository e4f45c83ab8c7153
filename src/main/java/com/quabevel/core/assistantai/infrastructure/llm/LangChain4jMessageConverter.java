/*
 * Turns a list of system prompt strings plus the domain conversation history into the flat
 * LangChain4j message list sent to a chat model. buildMessages puts the non-blank system prompts
 * first, then expands each history message through toChatMessages, and finally drops any message
 * whose content is empty, logging each drop. A user message becomes at most one UserMessage
 * holding its text parts and its resource parts rendered as text. An assistant message becomes at
 * most one AiMessage carrying its joined text and completed tool calls, followed by one
 * ToolExecutionResultMessage per completed tool call.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.ToolPartState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts {@link Message} domain instances to LangChain4j {@link ChatMessage}
 * lists, handling serialization, tool result formatting, and null-safe content.
 */
class LangChain4jMessageConverter {

  private static final Logger LOG = LoggerFactory.getLogger(LangChain4jMessageConverter.class);

  /** Surfaced to the model as the tool result when a tool call was denied. */
  private static final String DENIED_TOOL_RESULT =
      "This action was denied by the user or by a permission rule and was not run. "
          + "Do not retry it. Tell the user which action was skipped and what state "
          + "things are in now, then ask how to proceed.";

  /**
   * Used only by serializeInput, to turn tool-call input maps into JSON argument strings.
   */
  private final ObjectMapper objectMapper;

  LangChain4jMessageConverter(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * Output order is the prompts in their given order, then the history in its order; for example,
   * prompts ["A", " ", null] add a single SystemMessage "A".
   */
  List<ChatMessage> buildMessages(List<String> systemPrompts, List<Message> history) {
    List<ChatMessage> messages = new ArrayList<>();
    for (String system : systemPrompts) {
      if (system != null && !system.isBlank()) {
        messages.add(SystemMessage.from(system));
      }
    }
    // One history message can expand to zero, one or several chat messages.
    for (Message message : history) {
      messages.addAll(toChatMessages(message));
    }
    // Drop any content block that carries no content.
    return messages.stream()
        .filter(LangChain4jMessageConverter::isNonEmptyOrWarn)
        .toList();
  }

  /**
   * Filter predicate for buildMessages; the warning logs only the message class name, never its
   * content.
   */
  private static boolean isNonEmptyOrWarn(ChatMessage m) {
    if (!isEmptyContent(m)) return true;
    LOG.warn("Dropping empty content block from LLM request: {}", m.getClass().getSimpleName());
    return false;
  }

  // Blank text messages count as empty.
  // An AiMessage that only carries tool-execution requests (no text) is NOT empty.
  private static boolean isEmptyContent(ChatMessage m) {
    // The default branch keeps every other ChatMessage type.
    return switch (m) {
      case SystemMessage s -> isBlank(s.text());
      case ToolExecutionResultMessage t -> isBlank(t.text());
      // An AiMessage with blank text and one tool request is kept, because the model needs the
      // request that its following tool result answers.
      case AiMessage a -> isBlank(a.text()) && hasNoToolRequests(a);
      // toChatMessages never yields a user message with no contents, so this check only catches
      // UserMessages built elsewhere.
      case UserMessage u -> u.contents().isEmpty();
      default -> false;
    };
  }

  private static boolean hasNoToolRequests(AiMessage message) {
    List<ToolExecutionRequest> requests = message.toolExecutionRequests();
    return requests == null || requests.isEmpty();
  }

  private static boolean isBlank(String text) {
    return text == null || text.isBlank();
  }

  private List<ChatMessage> toChatMessages(Message message) {
    return switch (message) {
      case Message.User u -> {
        List<Content> contents = new ArrayList<>();
        // All text parts are added before all resource parts, so the original interleaving of text
        // and resources is not preserved.
        u.parts().stream()
            .filter(Part.TextPart.class::isInstance)
            .map(Part.TextPart.class::cast)
            .filter(tp -> tp.content() != null && !tp.content().isBlank())
            .map(tp -> (Content) TextContent.from(tp.content()))
            .forEach(contents::add);
        u.parts().stream()
            .filter(Part.ResourcePart.class::isInstance)
            .map(Part.ResourcePart.class::cast)
            .map(
                rp -> {
                  String mime = mimeTypeFor(rp.type());
                  String uri = rp.uri();
                  // For a resource with uri "a.csv" and type "csv", this yields "\n\nResource Uri:
                  // a.csv\nResource Mime: text/csv\nResource Content:" followed directly by the
                  // content, with no space after the colon.
                  return (Content)
                      TextContent.from(
                          "\n\nResource Uri: %s\nResource Mime: %s\nResource Content:%s"
                              .formatted(uri, mime, rp.content()));
                })
            .forEach(contents::add);
        // Emit nothing rather than a UserMessage with no contents.
        yield contents.isEmpty() ? List.of() : List.of((ChatMessage) UserMessage.from(contents));
      }
      case Message.Assistant a -> {
        List<ChatMessage> result = new ArrayList<>();
        // Non-text parts map to "", so the text is the text parts concatenated with no separator
        // between them.
        String text =
            a.parts().stream()
                .map(
                    p ->
                        switch (p) {
                          case Part.TextPart tp -> tp.content();
                          default -> "";
                        })
                .collect(Collectors.joining());
        // Only completed tool parts become requests; each request keeps the part's toolCallId so
        // that the matching result message can refer back to it.
        List<ToolExecutionRequest> toolRequests =
            a.parts().stream()
                .filter(p -> p instanceof Part.ToolPart tp && tp.isCompleted())
                .map(Part.ToolPart.class::cast)
                .map(
                    tp ->
                        ToolExecutionRequest.builder()
                            .id(tp.toolCallId())
                            .name(tp.name())
                            .arguments(serializeInput(tp.input()))
                            .build())
                .toList();
        // When there is neither text nor a completed tool call, no AiMessage is emitted for this
        // turn.
        if (!text.isBlank() && !toolRequests.isEmpty())
          result.add(new AiMessage(text, toolRequests));
        else if (!toolRequests.isEmpty()) result.add(AiMessage.from(toolRequests));
        else if (!text.isBlank()) result.add(AiMessage.from(text));
        // Applying the same filter in the same order puts each result after the AiMessage and in
        // the same order as its request, with the same id and name.
        a.parts().stream()
            .filter(p -> p instanceof Part.ToolPart tp && tp.isCompleted())
            .map(Part.ToolPart.class::cast)
            .forEach(
                tp ->
                    result.add(
                        ToolExecutionResultMessage.from(
                            tp.toolCallId(), tp.name(), toolResultText(tp))));
        yield List.copyOf(result);
      }
    };
  }

  /** The text fed back to the model as a tool result for {@code tp}. */
  private static String toolResultText(Part.ToolPart tp) {
    // A denied call gets the fixed DENIED_TOOL_RESULT text in place of its output; any other call
    // gets its output, or "(no output)" when that output is blank.
    return tp.state() == ToolPartState.DENIED ? DENIED_TOOL_RESULT : nonBlankOutput(tp.output());
  }

  private static String mimeTypeFor(String type) {
    // The match ignores case, so "csv" and "Csv" both give text/csv. Locale.ROOT keeps the
    // upper-casing independent of the default locale, and a null or unknown type gives text/plain.
    return switch (type == null ? "" : type.toUpperCase(Locale.ROOT)) {
      case "CSV" -> "text/csv";
      case "JSON" -> "application/json";
      default -> "text/plain";
    };
  }

  // Substitutes a placeholder for blank tool output.
  private static String nonBlankOutput(String output) {
    return (output != null && !output.isBlank()) ? output : "(no output)";
  }

  /**
   * A serialization failure falls back to "{}", so the request is still built with an empty
   * argument object rather than failing.
   */
  private String serializeInput(Map<String, Object> input) {
    try {
      return objectMapper.writeValueAsString(input);
    } catch (JsonProcessingException e) {
      LOG.warn("Failed to serialize tool input, using empty object", e);
      return "{}";
    }
  }
}
