/*
 * Bridges the agent engine's LanguageModelCall contract to LangChain4j streaming chat models.
 * Streaming turns forward text, thinking and completed tool calls to a StreamingController, then
 * report a LoopSignal and token counts when the response ends. Synchronous turns block, for up to
 * two minutes, on a CompletableFuture that a streaming handler fills. Typed answers come either
 * through a native JSON response format or through a synthetic "structured_output" tool, with up
 * to three tries; each failed try feeds its fault back to the model as a correction. Every request
 * is derived from the one shared base request builder, which is rebuilt on each use, and provider
 * failures are mapped to platform exceptions carrying the provider's own reason where it can be
 * read.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.OutputLimitException;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.StreamingController;
import com.quabevel.core.assistantai.agentv2.api.StructuredOutputException;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.exceptions.TerminalQuabevelRuntimeException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.AuthenticationException;
import dev.langchain4j.exception.ContentFilteredException;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.InternalServerException;
import dev.langchain4j.exception.InvalidRequestException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.exception.ModelNotFoundException;
import dev.langchain4j.exception.NonRetriableException;
import dev.langchain4j.exception.RateLimitException;
import dev.langchain4j.exception.RetriableException;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.request.ResponseFormatType;
import dev.langchain4j.model.chat.request.json.JsonArraySchema;
import dev.langchain4j.model.chat.request.json.JsonBooleanSchema;
import dev.langchain4j.model.chat.request.json.JsonEnumSchema;
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema;
import dev.langchain4j.model.chat.request.json.JsonNumberSchema;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.request.json.JsonSchemaElement;
import dev.langchain4j.model.chat.request.json.JsonStringSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.CompleteToolCall;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.PartialToolCallContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.chat.response.StreamingHandle;
import dev.langchain4j.model.output.FinishReason;
import dev.langchain4j.model.output.TokenUsage;
import dev.langchain4j.service.output.JsonSchemas;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a configured streaming chat-model invocation ({@link StreamingChatModels} + {@link ChatRequest}) to {@link LanguageModelCall}.
 */
class LangChain4jLanguageModelCall implements LanguageModelCall {

    /// The name of the synthetic structured-output tool.
    /// If the model calls it, its arguments are taken as the answer.
    /// Otherwise, the model is asked again with a correction.
    private static final String STRUCTURED_OUTPUT = "structured_output";

    /// The envelope key a {@link List} answer travels under.
    private static final String ITEMS = "items";
    /// How many times a structured answer is asked for before giving up.
    private static final int STRUCTURED_TRIES = 3;
    /// Longest slice of a model's refused turn that is quoted back to it.
    private static final int SAID_LIMIT = 300;
    /// Message for the model to call the structured output tool.
    private static final String OBLIGED = """

                ---

                You are obliged to call '%s' tool
                """;

    /// Maximum wait for one inner turn.
    private static final Duration SYNC_TIMEOUT = Duration.ofMinutes(2);

    private static final Logger LOG = LoggerFactory.getLogger(LangChain4jLanguageModelCall.class);

    /// Reads the provider's error message from the JSON body of an {@link HttpException}.
    private static final ObjectMapper PROVIDER_JSON_EXTRACTOR = new ObjectMapper();

    /// All models available via {@link StreamingChatModels}; the structured-output one answers typed questions.
    private final StreamingChatModels models;
    /// The primary [StreamingChatModelExt], used for the streaming and plain sync turns.
    private final StreamingChatModelExt model;
    /// [ChatRequest.Builder] of the base request; structured turn variants are built on top of it.
    private final ChatRequest.Builder chatRequest;
    /// [ObjectMapper] to parse provider tool-call JSONs and typed structured output JSONs
    private final ObjectMapper objectMapper;
    /// Cached context window size
    private final long contextWindowTokens;

    LangChain4jLanguageModelCall(StreamingChatModels models,
                                  ChatRequest.Builder chatRequest,
                                  ObjectMapper objectMapper,
                                  long contextWindowTokens) {
        this.models = models;
        // The primary model is resolved once here, while the structured-output model is fetched
        // anew on every typed call in answerAs.
        this.model = models.primary();
        this.chatRequest = chatRequest;
        this.objectMapper = objectMapper;
        this.contextWindowTokens = contextWindowTokens;
    }

    /// Translates the engine-side [ToolDefinition] value into LangChain4j's [ToolSpecification].
    static ToolSpecification toToolSpecification(ToolDefinition def) {
        // The parameters map is read as a JSON-Schema-style object map; a definition whose map has
        // no "properties" key yields an object schema with no properties.
        return ToolSpecification.builder()
                .name(def.name())
                .description(def.description())
                .parameters(buildObjectSchema(def.parameters()))
                .build();
    }

    /**
     * Reads "properties" and "required" from a JSON-Schema-style map, recursing through
     * buildSchemaElement for each property. The unchecked casts mean a property value that is not
     * a map, or a "required" value that is not a list, fails with ClassCastException when it is
     * used.
     */
    @SuppressWarnings("unchecked")
    private static JsonObjectSchema buildObjectSchema(Map<String, Object> schema) {
        Map<String, Object> properties = (Map<String, Object>) schema.getOrDefault("properties", Map.of());
        List<String> required = (List<String>) schema.getOrDefault("required", List.of());

        JsonObjectSchema.Builder builder = JsonObjectSchema.builder();

        properties.forEach((name, propDef) ->
                builder.addProperty(name, buildSchemaElement((Map<String, Object>) propDef)));

        if (!required.isEmpty()) {
            // The required list is set only when non-empty, so an object with no required fields
            // carries no required list at all.
            builder.required(required.toArray(String[]::new));
        }

        return builder.build();
    }

    /**
     * Every property map must carry a "type", because switching on a null String throws
     * NullPointerException; a missing description becomes the empty string.
     */
    @SuppressWarnings("unchecked")
    private static JsonSchemaElement buildSchemaElement(Map<String, Object> prop) {
        String type        = (String) prop.get("type");
        String description = (String) prop.getOrDefault("description", "");

        return switch (type) {
            // A string with an "enum" list becomes an enum schema:
            // {"type":"string","enum":["low","high"]} yields an enum of low and high, while
            // without "enum" it is a plain string schema.
            case "string"  -> prop.containsKey("enum")
                    ? JsonEnumSchema.builder()
                            .enumValues((List<String>) prop.get("enum"))
                            .description(description)
                            .build()
                    : JsonStringSchema.builder()
                            .description(description)
                            .build();
            case "integer" -> JsonIntegerSchema.builder()
                    .description(description)
                    .build();
            case "number"  -> JsonNumberSchema.builder()
                    .description(description)
                    .build();
            case "boolean" -> JsonBooleanSchema.builder()
                    .description(description)
                    .build();
            case "array"   -> {
                // An array without an "items" map gets string items, so {"type":"array"} is
                // treated as an array of strings.
                Map<String, Object> items = (Map<String, Object>) prop.get("items");
                JsonSchemaElement itemSchema = items != null
                        ? buildSchemaElement(items)
                        : JsonStringSchema.builder().build();
                yield JsonArraySchema.builder()
                        .items(itemSchema)
                        .description(description)
                        .build();
            }
            // A nested object recurses with its own "properties" and "required"; its description
            // is not carried over, since buildObjectSchema does not read one.
            case "object"  -> buildObjectSchema(prop);
            // Any type not listed, such as "null", falls back to a string schema that keeps the
            // description.
            default        -> JsonStringSchema.builder().description(description).build();
        };
    }

    /**
     * Streams one turn of the base request into the controller. Every partial callback checks for
     * abort first; once aborted, the live handle is cancelled and the controller receives STOP
     * with zero usage instead of the delta. Errors go through mapError so the controller only ever
     * sees platform exceptions.
     */
    @Override
    public void chatStreaming(StreamingController controller) {
        model.chatExt(chatRequest, new StreamingChatResponseHandler() {

            @Override
            public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
                if (cancelHandleIfAborted(context.streamingHandle())) {
                    controller.onFinished(LoopSignal.STOP, 0, 0, 0, 0, 0.0);
                    return;
                }
                controller.onTextDelta(partialResponse.text());
            }

            @Override
            public void onPartialThinking(PartialThinking partialThinking, PartialThinkingContext context) {
                if (cancelHandleIfAborted(context.streamingHandle())) {
                    controller.onFinished(LoopSignal.STOP, 0, 0, 0, 0, 0.0);
                    return;
                }
                controller.onThinkingDelta(partialThinking.text());
            }

            @Override
            public void onPartialToolCall(PartialToolCall partialToolCall, PartialToolCallContext context) {
                // Partial tool-call fragments are never forwarded; the controller only learns of a
                // call in onCompleteToolCall, so this callback merely watches for abort.
                if (cancelHandleIfAborted(context.streamingHandle())) {
                    controller.onFinished(LoopSignal.STOP, 0, 0, 0, 0, 0.0);
                }
            }
            
            @Override
            public void onCompleteToolCall(CompleteToolCall toolCall) {
                // Tool calls that complete after an abort are dropped without calling onFinished;
                // the STOP is reported from onCompleteResponse or from a partial callback instead.
                if (controller.isAborted()) { return; }
                var req = toolCall.toolExecutionRequest();
                // Uses the String overload of parseArguments, so unreadable argument JSON reaches
                // the controller as {"raw": text} rather than being lost.
                controller.onToolCallRequested(req.id(), req.name(), parseArguments(req.arguments()));
            }

            @Override
            public void onCompleteResponse(ChatResponse response) {
                if (controller.isAborted()) {
                    controller.onFinished(LoopSignal.STOP, 0, 0, 0, 0, 0.0);
                    return;
                }
                // TOOL_EXECUTION maps to TOOL_CALLS and LENGTH to STOP_OUTPUT_LIMIT; every other
                // reason, including a missing one, maps to STOP. The explicit null case keeps a
                // response without a finish reason from throwing.
                LoopSignal signal = switch (response.metadata().finishReason()) {
                    case TOOL_EXECUTION -> LoopSignal.TOOL_CALLS;
                    case LENGTH -> LoopSignal.STOP_OUTPUT_LIMIT;
                    case null, default -> LoopSignal.STOP;
                };
                var tu = response.metadata().tokenUsage();
                // Missing usage counts read as 0, and the last three values passed are always zero
                // here: usage with 1200 input and no output count gives onFinished(signal, 1200,
                // 0, 0, 0, 0.0).
                long inTok = (tu != null && tu.inputTokenCount() != null) ? tu.inputTokenCount() : 0L;
                long outTok = (tu != null && tu.outputTokenCount() != null) ? tu.outputTokenCount() : 0L;
                controller.onFinished(signal, inTok, outTok, 0, 0, 0.0);
            }

            @Override
            public void onError(Throwable error) {
                // Errors are not forwarded raw; mapError picks the terminal or retriable platform
                // exception the controller receives.
                controller.onError(mapError(error));
            }

            /**
             * @return whether the call was aborted; a live handle is then cancelled.
             */
            private boolean cancelHandleIfAborted(StreamingHandle handle) {
                if (!controller.isAborted()) {
                    return false;
                }
                // The handle is cancelled only if it is still live, so partials that keep arriving
                // after an abort do not cancel it a second time.
                if (!handle.isCancelled()) {
                    handle.cancel();
                }
                return true;
            }
        });
    }

    @Override
    public long contextWindowTokens() {
        return contextWindowTokens;
    }

    /**
     * Blocks for one turn of the base request and builds an unsaved assistant message: the trimmed
     * text first, if any, then one pending tool part per requested call in the provider's order. A
     * turn cut off at the output limit throws OutputLimitException instead of returning partial
     * content, and the signal is TOOL_CALLS exactly when at least one call was requested.
     */
    @Override
    public Message.Assistant chatSync(BooleanSupplier isAborted) {
        ChatResponse response = awaitTurn(model, chatRequest.build(), isAborted);
        refuseIfCutOff(response);
        List<Part.ToolPart> calls = toolCalls(response);

        List<Part> parts = new ArrayList<>();
        String said = text(response);
        // Blank text is left out, so a turn that only calls tools yields only tool parts.
        if (!said.isBlank()) {
            parts.add(new Part.TextPart(said));
        }
        parts.addAll(calls);

        return Message.Assistant.unsaved(parts, calls.isEmpty() ? LoopSignal.STOP : LoopSignal.TOOL_CALLS);
    }

    @Override
    public <T> T chatSync(Class<T> type, BooleanSupplier isAborted) {
        // The schema is derived by LangChain4j's JsonSchemas; a type it cannot describe fails
        // here, before any request is sent.
        JsonSchema schema = JsonSchemas.jsonSchemaFrom(type)
                .orElseThrow(() -> new QuabevelRuntimeException(
                        "'%s' cannot be expressed as a structured output schema".formatted(type.getName())));
        // The simple class name is what the retry warnings and the final StructuredOutputException
        // quote; the JSON is bound with the shared objectMapper.
        return answerAs(schema, type.getSimpleName(), json -> objectMapper.readValue(json, type), isAborted);
    }

    @Override
    public <T> List<T> chatSyncList(Class<T> element, BooleanSupplier isAborted) {
        // A list answer travels inside an {"items":[...]} envelope, because the synthetic tool's
        // parameters must be an object schema; for an Invoice element, the name in messages is
        // "List<Invoice>".
        return answerAs(listSchemaOf(element), "List<%s>".formatted(element.getSimpleName()),
                json -> readItems(json, element), isAborted);
    }

    /**
     * Gets a structured answer to {@code schema} — by calling a synthetic tool or in plain text, whichever the model can do.
     */
    private <T> T answerAs(JsonSchema schema,
                           String name,
                           JsonReader<T> reader,
                           BooleanSupplier isAborted) {
        // Native JSON mode is used only when the base request offers no tools and the structured
        // model reports NATIVE support; otherwise the synthetic tool is offered. Trace: try 1
        // fails, is logged, and its fault becomes the correction; try 2 does the same; a third
        // failure throws StructuredOutputException quoting the last fault. A cut-off turn, an
        // abort or a timeout throws at once and is not retried.
        StreamingChatModelExt structuredModel = models.structuredOutput();
        // The native request carries only the messages, the output limit and the response format,
        // so the base request's tools would be lost; this is why it is reserved for requests that
        // offer none.
        boolean nativeJson = answerOnly()
                && structuredModel.structuredOutput() == StreamingChatModelExt.StructuredOutput.NATIVE;
        String correction = null;
        for (int tried = 1; ; tried++) {
            // Corrections do not pile up: each retry sends the base messages plus only the latest
            // fault.
            ChatRequest request = nativeJson
                    ? withResponseFormat(schema, correction)
                    : withStructuredOutputTool(schema, correction);
            ChatResponse response = awaitTurn(structuredModel, request, isAborted);

            // A cut-off answer is a half JSON object; nothing in it can be read.
            refuseIfCutOff(response);

            Reading<T> reading = nativeJson
                    ? fromText(response, reader)
                    : fromToolCall(response, reader);
            // A Reading holds a value exactly when the answer could be read; a null value means
            // its fault explains why.
            if (reading.value() != null) {
                return reading.value();
            }

            if (tried >= STRUCTURED_TRIES) {
                throw new StructuredOutputException(
                        "The model would not answer as '%s' in %d tries. Last time: %s".formatted(
                                name, tried, reading.fault()));
            }
            LOG.warn("The model did not answer as '{}' (try {} of {}): {}", name, tried, STRUCTURED_TRIES, reading.fault());
            correction = reading.fault();
        }
    }

    private <T> List<T> readItems(String json, Class<T> element) throws JsonProcessingException {
        // Expects an object whose "items" field is an array. {"items":[1,2]} read as Integer gives
        // [1, 2], while {"items":"x"} fails with "'items' is not an array". Thrown exceptions
        // reach readJson, which turns them into a fault for the next try.
        JsonNode items = objectMapper.readTree(json).get(ITEMS);
        if (items == null || !items.isArray()) {
            throw new IllegalArgumentException("'%s' is not an array".formatted(ITEMS));
        }
        var values = new ArrayList<T>();
        for (JsonNode item : items) {
            T value = objectMapper.treeToValue(item, element);
            // An element that converts to null, such as a JSON null, is refused so the returned
            // list never holds nulls.
            if (value == null) {
                throw new IllegalArgumentException("'%s' holds a null".formatted(ITEMS));
            }
            values.add(value);
        }
        // The list is wrapped unmodifiable, so callers cannot change the parsed answer.
        return Collections.unmodifiableList(values);
    }

    /**
     * Lets readers throw checked exceptions such as JsonProcessingException; readJson catches them
     * all and turns them into faults.
     */
    @FunctionalInterface
    private interface JsonReader<T> {
        T read(String json) throws Exception;
    }

    /// The outcome of one structured turn: exactly one of {@link #value} and {@link #fault} is present.
    private record Reading<T>(@Nullable T value, @Nullable String fault) {

        static <T> Reading<T> of(T value) {
            return new Reading<>(value, null);
        }

        static <T> Reading<T> wrong(String fault) {
            return new Reading<>(null, fault);
        }
    }

    /**
     * A tool-use model answers by calling the synthetic tool; its arguments are the answer.
     */
    private <T> Reading<T> fromToolCall(ChatResponse response, JsonReader<T> reader) {
        // Only the first call named structured_output counts; any other tool calls in the same
        // turn are ignored here.
        ToolExecutionRequest call = response.aiMessage() != null && response.aiMessage().hasToolExecutionRequests()
                ? response.aiMessage().toolExecutionRequests().stream()
                    .filter(r -> STRUCTURED_OUTPUT.equals(r.name()))
                    .findFirst()
                    .orElse(null)
                : null;
        if (call == null) {
            return Reading.wrong("you answered without calling '%s'%s. Call it, with your answer as its arguments."
                    .formatted(STRUCTURED_OUTPUT, saying(text(response))));
        }
        return readJson(call.arguments(), reader, "the arguments of '%s'".formatted(STRUCTURED_OUTPUT));
    }

    /**
     * A model asked for native JSON answers in plain text; the JSON is cut out of it.
     */
    private <T> Reading<T> fromText(ChatResponse response, JsonReader<T> reader) {
        // The text is trimmed by text(), so a reply of only whitespace counts as nothing returned.
        String text = text(response);
        if (text.isBlank()) {
            return Reading.wrong(
                    "you returned nothing. Answer with the JSON the schema describes, and nothing else.");
        }
        // extractJson strips any preamble or code fence before parsing; a reply without braces is
        // parsed as it stands and fails with a schema fault.
        return readJson(extractJson(text), reader, "your reply");
    }

    private <T> Reading<T> readJson(@Nullable String json, JsonReader<T> reader, String what) {
        // A null or blank JSON string is a fault, not an exception, so it feeds the retry loop
        // like any other wrong answer.
        if (json == null || json.isBlank()) {
            return Reading.wrong("%s held nothing. Give every field the schema requires.".formatted(what));
        }
        try {
            T value = reader.read(json);
            // A reader that returns null, as readValue does for the literal JSON null, is treated
            // as a missing answer.
            return value == null
                    ? Reading.wrong("%s held null. Give every field the schema requires.".formatted(what))
                    : Reading.of(value);
        } catch (Exception e) {
            // Only the first line of the exception message is quoted, which keeps multi-line
            // parser messages short in the correction; a message-less exception is named by its
            // simple class name.
            return Reading.wrong("%s did not match the schema (%s). Answer again, matching it exactly."
                    .formatted(what, e.getMessage() == null
                            ? e.getClass().getSimpleName()
                            : firstLine(e.getMessage())));
        }
    }

    /**
     * Quotes back what the model said instead of answering, cut to {@link #SAID_LIMIT} characters.
     */
    private static String saying(String text) {
        // A blank reply quotes nothing, so the fault reads without a "saying" clause; a
        // 500-character reply is cut to its first 300 characters followed by an ellipsis.
        if (text.isBlank()) {
            return "";
        }
        return ", saying: \"%s\"".formatted(
                text.length() > SAID_LIMIT ? text.substring(0, SAID_LIMIT) + "…" : text);
    }

    /**
     * Only the first line of an error message is kept.
     */
    private static String firstLine(String message) {
        int end = message.indexOf('\n');
        // Without a newline the whole message is kept.
        return end < 0 ? message : message.substring(0, end);
    }

    /**
     * Whether the base request offers no tools, so the model can only answer.
     */
    private boolean answerOnly() {
        // The base builder is built afresh on each call, so this reflects the tools the request
        // offers right now.
        List<ToolSpecification> offered = chatRequest.build().toolSpecifications();
        return offered == null || offered.isEmpty();
    }

    private ChatRequest withResponseFormat(JsonSchema schema, @Nullable String correction) {
        // The messages are copied into a new list, so appending the correction never alters the
        // base builder's messages. Only the messages, the output limit and the JSON response
        // format carry over into the new request.
        ChatRequest req = chatRequest.build();
        var messages = new ArrayList<ChatMessage>(req.messages());
        if (correction != null) {
            messages.add(new UserMessage(new TextContent(corrected(correction))));
        }
        return ChatRequest.builder()
                .messages(messages)
                .maxOutputTokens(req.maxOutputTokens())
                .responseFormat(ResponseFormat.builder()
                        .type(ResponseFormatType.JSON)
                        .jsonSchema(schema)
                        .build())
                .build();
    }

    /**
     * Offers the synthetic structured-output tool alongside the request's own tools.
     */
    private ChatRequest withStructuredOutputTool(JsonSchema schema, @Nullable String correction) {
        // The request's own tools stay on offer next to the synthetic one; asObjectSchema throws
        // if the answer schema's root is not an object.
        ChatRequest req = chatRequest.build();
        var specs = new ArrayList<ToolSpecification>();
        if (req.toolSpecifications() != null) {
            specs.addAll(req.toolSpecifications());
        }
        specs.add(ToolSpecification.builder()
                .name(STRUCTURED_OUTPUT)
                .description("Use this structured output extractor to terminate the conversation")
                .parameters(asObjectSchema(schema))
                .build());

        // The obligation text is appended only when the base request offers no tools of its own.
        // With tools offered, the model may call one of them instead, which fromToolCall then
        // reports as an answer given without calling structured_output.
        boolean only = answerOnly();
        var messages = new ArrayList<ChatMessage>(req.messages());
        String obliged = only ? OBLIGED.formatted(STRUCTURED_OUTPUT) : "";
        // The user message is the obligation, the correction, both (obligation first), or absent
        // when neither applies.
        String said = correction == null ? obliged : obliged + corrected(correction);
        if (!said.isBlank()) {
            messages.add(new UserMessage(new TextContent(said)));
        }
        return ChatRequest.builder()
                .messages(messages)
                .toolSpecifications(specs)
                .maxOutputTokens(req.maxOutputTokens())
                .build();
    }

    /**
     * The separator line sets the correction apart from whatever the last message already said.
     */
    private static String corrected(String fault) {
        return """

                ---

                Your last answer could not be used: %s
                """.formatted(fault);
    }

    /**
     * Turns a streaming turn into a blocking one: the handler completes the future, and this
     * thread waits up to SYNC_TIMEOUT. A timeout cancels the future and throws
     * QuabevelAbortedException, and an interrupt restores the thread's interrupt flag before
     * throwing. Abort is checked only on text and thinking partials, so a turn that streams
     * neither is bounded only by the timeout.
     */
    private static ChatResponse awaitTurn(StreamingChatModelExt model, ChatRequest request, BooleanSupplier isAborted) {
        var answer = new CompletableFuture<ChatResponse>();
        model.chat(request, new StreamingChatResponseHandler() {
            @Override
            public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
                // Abort is noticed only while text or thinking streams in. trackAborted fails the
                // future first, so the waiting thread sees QuabevelAbortedException even if
                // cancelling never brings a callback.
                if (trackAborted(isAborted, answer)) {
                    context.streamingHandle().cancel();
                }
            }

            @Override
            public void onPartialThinking(PartialThinking partialThinking, PartialThinkingContext context) {
                if (trackAborted(isAborted, answer)) {
                    context.streamingHandle().cancel();
                }
            }

            @Override
            public void onCompleteResponse(ChatResponse response) {
                // If an abort already failed the future, this completion has no effect and the
                // waiting thread still sees the abort.
                answer.complete(response);
            }

            @Override
            public void onError(Throwable error) {
                answer.completeExceptionally(error);
            }
        });

        try {
            return answer.get(SYNC_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            answer.cancel(true);
            throw new QuabevelAbortedException("Inner LLM call timed out after " + SYNC_TIMEOUT, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QuabevelAbortedException("Inner LLM call interrupted", e);
        } catch (ExecutionException e) {
            // Runtime causes are rethrown as they are; anything else is mapped.
            throw e.getCause() instanceof RuntimeException runtime ? runtime : mapError(e.getCause());
        }
    }

    private static boolean trackAborted(BooleanSupplier isAborted, CompletableFuture<ChatResponse> answer) {
        // isDone is checked first, so once the future is settled isAborted is not consulted again.
        // This method returns true only on the call that fails the future, and the handle is
        // cancelled just once.
        if (!answer.isDone() && isAborted.getAsBoolean()) {
            answer.completeExceptionally(new QuabevelAbortedException("Inner LLM call aborted"));
            return true;
        }
        return false;
    }

    private static JsonObjectSchema asObjectSchema(JsonSchema schema) {
        // Tool parameters must be an object; list answers always pass because listSchemaOf wraps
        // them in an object envelope.
        if (schema.rootElement() instanceof JsonObjectSchema object) {
            return object;
        }
        throw new QuabevelRuntimeException("Structured output must be a record type");
    }

    /**
     * The outermost brace-delimited text: preamble and fence stripped, nested braces kept.
     */
    private static String extractJson(String text) {
        // Takes the first '{' through the last '}'. For example, "Here it is: ```json
        // {"a":{"b":1}} ```" gives {"a":{"b":1}}. Text with no braces, or with '}' before the
        // first '{', is returned unchanged.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        return start >= 0 && end > start ? text.substring(start, end + 1) : text;
    }

    /**
     * A turn cut off by the output limit ({@link FinishReason#LENGTH}) cannot be used.
     */
    private static void refuseIfCutOff(ChatResponse response) {
        // Every finish reason other than LENGTH passes, including a missing one.
        if (response.metadata().finishReason() != FinishReason.LENGTH) {
            return;
        }
        TokenUsage usage = response.metadata().tokenUsage();
        // The output token count is passed on when known and null otherwise.
        throw OutputLimitException.cutOff(usage == null ? null : usage.outputTokenCount());
    }

    private static String text(ChatResponse response) {
        // Never returns null: a missing message or text becomes "", and any other text is trimmed.
        String text = response.aiMessage() == null ? null : response.aiMessage().text();
        return text == null ? "" : text.trim();
    }

    private List<Part.ToolPart> toolCalls(ChatResponse response) {
        // A response without a message or without tool requests yields an empty list, which
        // chatSync reads as STOP.
        if (response.aiMessage() == null || !response.aiMessage().hasToolExecutionRequests()) {
            return List.of();
        }
        return response.aiMessage().toolExecutionRequests().stream()
                .map(r -> Part.ToolPart.pending(r.id(), r.name(), parseArguments(r)))
                .toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parseArguments(ToolExecutionRequest request) {
        try {
            return request.arguments() == null || request.arguments().isBlank()
                    ? Map.of()
                    : objectMapper.readValue(request.arguments(), Map.class);
        } catch (Exception e) {
            LOG.warn("Tool call arguments were not readable JSON: {}", request.arguments(), e);
            return Map.of();
        }
    }

    /**
     * Maps an LLM failure to a platform exception: non-retriable LangChain4j failures become terminal,
     * others stay retriable. The message is what the user reads.
     */
    private static QuabevelRuntimeException mapError(Throwable error) {
        // The order matters because the first two cases are narrower than LangChain4jException:
        // non-retriable failures become terminal, retriable ones keep a specific message, other
        // LangChain4j failures and foreign errors get the generic "AI service error".
        if (error instanceof NonRetriableException) {
            LOG.error("Terminal LLM error", error);
            return new TerminalQuabevelRuntimeException(terminalMessage(error), error);
        } else if (error instanceof RetriableException) {
            LOG.warn("Transient LLM error", error);
            return new QuabevelRuntimeException(transientMessage(error), error);
        } else if (error instanceof LangChain4jException) {
            LOG.warn("LLM error", error);
            return new QuabevelRuntimeException("AI service error", error);
        }
        LOG.error("Unexpected error during LLM call", error);
        return new QuabevelRuntimeException("AI service error", error);
    }

    private static String terminalMessage(Throwable error) {
        // For example, an AuthenticationException whose cause is an HttpException with body
        // {"error":{"message":"Invalid key"}} yields "AI service authentication failed — check
        // your API key configuration: Invalid key".
        String base = switch (error) {
            case AuthenticationException ignored -> "AI service authentication failed — check your API key configuration";
            case ModelNotFoundException ignored -> "AI model not found or not accessible";
            case ContentFilteredException ignored -> "Response blocked by AI service content policy";
            case InvalidRequestException ignored -> "AI service rejected the request as invalid";
            default -> "AI service error";
        };
        return enrich(base, error);
    }

    private static String transientMessage(Throwable error) {
        String base = switch (error) {
            // The base text is picked by exception type, and enrich then adds the provider's
            // reason or HTTP status.
            case RateLimitException ignored -> "AI service rate limit exceeded, please try again later";
            case InternalServerException ignored -> "AI service is temporarily unavailable";
            case TimeoutException ignored -> "AI service request timed out";
            default -> "AI service temporarily unavailable";
        };
        return enrich(base, error);
    }

    /// Appends the LLM-provider's reason when the cause is an {@link HttpException}; otherwise its HTTP status.
    private static String enrich(String base, Throwable error) {
        // Only the direct cause is inspected, and its message is read as the provider's JSON body.
        // When no reason can be read, the status is appended instead, for example "AI service is
        // temporarily unavailable (HTTP 503)".
        if (error.getCause() instanceof HttpException http) {
            String providerMsg = extractProviderMessage(http.getMessage());
            if (!providerMsg.isBlank()) {
                return base + ": " + providerMsg;
            }
            return base + " (HTTP " + http.statusCode() + ")";
        }
        return base;
    }

    /// Every provider wraps its failure in JSON, but each one wraps it differently —
    /// tries the known shapes in order, and answers an empty string when none of them holds a message.
    private static String extractProviderMessage(String body) {
        if (body == null || body.isBlank()) {
            return "";
        }
        try {
            // Tried in order: error.message, then a top-level message, then error as a plain
            // string. {"error":"quota exceeded"} gives "quota exceeded", while a body that is not
            // JSON is logged and gives "".
            JsonNode root = PROVIDER_JSON_EXTRACTOR.readTree(body);
            JsonNode msg = root.path("error").path("message");
            if (msg.isTextual()) return msg.asText();
            msg = root.path("message");
            if (msg.isTextual()) return msg.asText();
            msg = root.path("error");
            if (msg.isTextual()) return msg.asText();
            return "";
        } catch (Exception e) {
            LOG.info("Cannot extract provider error message from HTTP response body: {}", body, e);
            return "";
        }
    }

    /**
     * Used for streamed tool calls. Unlike the ToolExecutionRequest overload, unreadable JSON is
     * kept under the "raw" key, so "{oops" arrives as {"raw": "{oops"} instead of an empty map.
     */
    private Map<String, Object> parseArguments(String arguments) {
        if (arguments == null || arguments.isBlank()) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(arguments, new TypeReference<>() {});
        } catch (Exception e) {
            LOG.warn("Failed to parse tool arguments: {}", arguments, e);
            return Map.of("raw", arguments);
        }
    }

    /**
     * The shape handed to the provider for a list answer: {@code {"items":[<element>]}}.
     */
    static JsonSchema listSchemaOf(Class<?> element) {
        // For Integer the schema is an object whose required "items" property is an integer array,
        // named "List_of_Integer".
        JsonObjectSchema envelope = JsonObjectSchema.builder()
                .addProperty(ITEMS, JsonArraySchema.builder()
                        .items(elementSchemaOf(element))
                        .build())
                .required(ITEMS)
                .build();
        return JsonSchema.builder()
                .name("List_of_" + element.getSimpleName())
                .rootElement(envelope)
                .build();
    }

    /**
     * Boxed scalars, String and enums get direct element schemas; any other class must be
     * describable by JsonSchemas, and only its root element is used.
     */
    private static JsonSchemaElement elementSchemaOf(Class<?> element) {
        if (element == String.class) {
            return JsonStringSchema.builder().build();
        }
        if (element == Integer.class || element == Long.class) {
            return JsonIntegerSchema.builder().build();
        }
        if (element == Double.class || element == Float.class || element == BigDecimal.class) {
            return JsonNumberSchema.builder().build();
        }
        if (element == Boolean.class) {
            return JsonBooleanSchema.builder().build();
        }
        if (element.isEnum()) {
            // Enum values are offered by constant name, which matches Jackson's default name-based
            // enum binding in readItems.
            return JsonEnumSchema.builder()
                    .enumValues(Arrays.stream(element.getEnumConstants())
                            .map(c -> ((Enum<?>) c).name())
                            .toList())
                    .build();
        }
        return JsonSchemas.jsonSchemaFrom(element)
                .orElseThrow(() -> new QuabevelRuntimeException(
                        "'%s' cannot be expressed as a structured output schema".formatted(element.getName())))
                .rootElement();
    }
}
