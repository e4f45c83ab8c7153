package com.quabevel.core.assistantai.infrastructure.llm;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * LangChain4j {@link StreamingChatModel} decorator that prepends a provider-specific
 * system prompt and exposes provider capability via {@link #structuredOutput()}.
 */
public class StreamingChatModelExt implements StreamingChatModel {

  /** How a provider emits structured (JSON) output. */
  public enum StructuredOutput {
    /** Native structured output via {@code response_format}. */
    NATIVE,
    /** Structured output via dummy function/tool calling. */
    TOOL
  }

  private final StreamingChatModel delegate;
  private final String providerPrompt;
  private final StructuredOutput structuredOutput;

  /**
   * providerPrompt must not be null, because chat calls isBlank on it.
   */
  public StreamingChatModelExt(
      StreamingChatModel delegate, String providerPrompt, StructuredOutput structuredOutput) {
    this.delegate = delegate;
    this.providerPrompt = providerPrompt;
    this.structuredOutput = structuredOutput;
  }

  /** Builds the given request and sends it through {@link #chat}. */
  public void chatExt(ChatRequest.Builder request, StreamingChatResponseHandler handler) {
    // Routing through chat ensures the provider prompt is applied here too.
    chat(request.build(), handler);
  }

  @Override
  public void chat(ChatRequest request, StreamingChatResponseHandler handler) {
    // A blank prompt passes the request through unchanged rather than adding an empty system
    // message.
    if (providerPrompt.isBlank()) {
      delegate.chat(request, handler);
      return;
    }
    List<ChatMessage> messages = new ArrayList<>();
    // The provider prompt goes ahead of any system messages already in the request.
    messages.add(SystemMessage.from(providerPrompt));
    messages.addAll(request.messages());
    // toBuilder keeps all other request settings; only the message list is replaced.
    delegate.chat(request.toBuilder().messages(messages).build(), handler);
  }

  /** The structured-output mechanism the wrapped provider emits. */
  public StructuredOutput structuredOutput() {
    return structuredOutput;
  }
}
