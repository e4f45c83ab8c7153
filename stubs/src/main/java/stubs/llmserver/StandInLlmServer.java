/*
 * Stand-in LLM server: the providers' APIs cannot be reached here. It speaks the OpenAI chat-completions API
 * (POST .../chat/completions, plain or streamed as server-sent events, with tool calls and json_schema
 * response formats) and the Anthropic messages API (POST .../messages, plain or streamed), and computes every
 * answer from the request it gets:
 * - when a JSON schema answer is asked for, it answers JSON built from that schema;
 * - when the last user message says "call <tool>" for tools the request offers (optionally "with {json}"), it
 *   calls them one per turn in the order written, with the JSON written there as arguments (else arguments built
 *   from the tool's parameter schema), until each has its result;
 * - after a tool result it answers with text made from that result;
 * - otherwise it answers with text made from the last message.
 * A request without an API key (Authorization bearer or x-api-key) gets HTTP 401.
 *
 * Start: java -cp <the program's classes and dependencies> stubs.llmserver.StandInLlmServer [port]   (default 8091)
 */
package stubs.llmserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInLlmServer {
    public static final int DEFAULT_PORT = 8091;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CALL = Pattern.compile("\\bcall\\s+'?([A-Za-z0-9_-]+)'?");

    private StandInLlmServer() {
    }

    /** One message of either API: role user, assistant or tool; a tool message names its tool. */
    private record Msg(String role, String text, String tool) {
    }

    /** A tool call to make, or text when tool is null. */
    private record Answer(String text, String tool, ObjectNode arguments) {
    }

    /** Serves on the loopback address; port 0 takes a free port, read it from the returned server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                JsonNode request = JSON.readTree(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                String key = path.endsWith("/messages") ? exchange.getRequestHeaders().getFirst("x-api-key")
                        : exchange.getRequestHeaders().getFirst("Authorization");
                // Any non-blank key passes here, whereas the OpenAI and Anthropic APIs also answer
                // 401 to a key they do not recognise; the Anthropic error body there also has a
                // top-level "type": "error", which this one lacks.
                if (key == null || key.isBlank() || key.trim().equals("Bearer")) {
                    send(exchange, 401, "{\"error\":{\"type\":\"authentication_error\",\"message\":\"No API key\"}}");
                } else if (path.endsWith("/chat/completions")) {
                    openAi(exchange, request);
                } else if (path.endsWith("/messages")) {
                    anthropic(exchange, request);
                } else {
                    send(exchange, 404, "{\"error\":{\"message\":\"Unknown path " + path + "\"}}");
                }
            } catch (RuntimeException | IOException e) {
                send(exchange, 400, JSON.createObjectNode().set("error",
                        JSON.createObjectNode().put("message", String.valueOf(e.getMessage()))).toString());
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in LLM server on port " + server.getAddress().getPort());
    }

    // ---- the answer, computed from the neutral form of the request

    private static Answer answer(List<Msg> messages, Map<String, JsonNode> tools, JsonNode answerSchema) {
        String firstUser = messages.stream().filter(m -> m.role().equals("user")).map(Msg::text).findFirst().orElse("");
        if (answerSchema != null) {
            return new Answer(valueOf(answerSchema, firstUser).toString(), null, null);
        }
        int lastUser = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).role().equals("user")) {
                lastUser = i;
            }
        }
        String userText = lastUser < 0 ? "" : messages.get(lastUser).text();
        long results = messages.subList(lastUser + 1, messages.size()).stream().filter(m -> m.role().equals("tool")).count();
        Matcher matcher = CALL.matcher(userText);
        int planned = 0;
        while (matcher.find()) {
            String tool = matcher.group(1);
            if (!tools.containsKey(tool)) {
                continue;
            }
            // Each answer makes at most one tool call, whereas the real APIs can return several
            // tool calls in one turn.
            if (planned++ == results) {
                ObjectNode arguments = argumentsAfter(userText, matcher.end());
                return new Answer(null, tool, arguments != null ? arguments
                        : (ObjectNode) valueOf(tools.get(tool), firstUser));
            }
        }
        Msg last = messages.isEmpty() ? new Msg("user", "", null) : messages.get(messages.size() - 1);
        return new Answer(last.role().equals("tool")
                ? "The tool " + last.tool() + " returned:\n" + last.text()
                : "You wrote: " + last.text(), null, null);
    }

    /** The JSON object after "with" that follows a tool name, if one is written there. */
    private static ObjectNode argumentsAfter(String text, int from) {
        Matcher with = Pattern.compile("\\G\\s+with\\s+\\{").matcher(text);
        if (!with.find(from)) {
            return null;
        }
        int start = with.end() - 1;
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' && text.charAt(i - 1) != '\\') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}' && --depth == 0) {
                try {
                    return (ObjectNode) JSON.readTree(text.substring(start, i + 1));
                } catch (IOException e) {
                    throw new IllegalArgumentException("Arguments are not JSON: " + e.getMessage());
                }
            }
        }
        throw new IllegalArgumentException("Arguments are not closed");
    }

    /** A value fitting a JSON schema; text comes from the first line of the conversation's first user message. */
    private static JsonNode valueOf(JsonNode schema, String source) {
        String text = source.strip().lines().findFirst().orElse("");
        text = text.length() > 60 ? text.substring(0, 60) : text;
        if (schema.has("enum")) {
            return schema.get("enum").get(0);
        }
        String type = schema.path("type").asText(schema.has("properties") ? "object" : "string");
        return switch (type) {
            case "object" -> {
                ObjectNode object = JSON.createObjectNode();
                schema.path("properties").fields().forEachRemaining(p -> object.set(p.getKey(), valueOf(p.getValue(), source)));
                yield object;
            }
            case "array" -> JSON.createArrayNode().add(valueOf(schema.path("items"), source));
            case "integer", "number" -> JSON.getNodeFactory().numberNode(text.length());
            case "boolean" -> JSON.getNodeFactory().booleanNode(true);
            default -> JSON.getNodeFactory().textNode(text);
        };
    }

    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        StringBuilder text = new StringBuilder();
        content.forEach(block -> {
            if (block.has("text")) {
                text.append(block.get("text").asText());
            }
        });
        return text.toString();
    }

    private static int tokens(String text) {
        // Token counts are a quarter of the character count (at least 1), not the tokenizer counts
        // that the real APIs report.
        return Math.max(1, text.length() / 4);
    }

    /** The text in a few pieces, so that clients see it stream. */
    private static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        int size = Math.max(1, text.length() / 4 + 1);
        for (int i = 0; i < text.length(); i += size) {
            pieces.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return pieces;
    }

    // ---- OpenAI chat completions

    private static void openAi(HttpExchange exchange, JsonNode request) throws IOException {
        List<Msg> messages = new ArrayList<>();
        Map<String, String> toolOfCall = new HashMap<>();
        StringBuilder prompt = new StringBuilder();
        for (JsonNode m : request.path("messages")) {
            String role = m.path("role").asText();
            String content = m.hasNonNull("content") ? text(m.get("content")) : "";
            prompt.append(content);
            m.path("tool_calls").forEach(c -> toolOfCall.put(c.path("id").asText(), c.path("function").path("name").asText()));
            switch (role) {
                case "user" -> messages.add(new Msg("user", content, null));
                case "assistant" -> messages.add(new Msg("assistant", content, null));
                case "tool" -> messages.add(new Msg("tool", content, toolOfCall.get(m.path("tool_call_id").asText())));
                default -> { }
            }
        }
        Map<String, JsonNode> tools = new LinkedHashMap<>();
        request.path("tools").forEach(t -> tools.put(t.path("function").path("name").asText(), t.path("function").path("parameters")));
        JsonNode format = request.path("response_format");
        JsonNode schema = format.path("type").asText().equals("json_schema") ? format.path("json_schema").path("schema") : null;
        Answer answer = answer(messages, tools, schema);

        String id = "chatcmpl-" + UUID.randomUUID();
        // The model is echoed back unchecked, whereas the OpenAI API answers an unknown model with
        // an error.
        String model = request.path("model").asText();
        String finish = answer.tool() == null ? "stop" : "tool_calls";
        ObjectNode usage = JSON.createObjectNode().put("prompt_tokens", tokens(prompt.toString()))
                .put("completion_tokens", tokens(answer.text() == null ? answer.arguments().toString() : answer.text()));
        usage.put("total_tokens", usage.get("prompt_tokens").asInt() + usage.get("completion_tokens").asInt());
        ArrayNode toolCalls = JSON.createArrayNode();
        if (answer.tool() != null) {
            ObjectNode call = toolCalls.addObject().put("index", 0).put("id", "call_" + UUID.randomUUID().toString().substring(0, 8))
                    .put("type", "function");
            call.putObject("function").put("name", answer.tool()).put("arguments", answer.arguments().toString());
        }
        if (!request.path("stream").asBoolean(false)) {
            // Unlike the OpenAI API's response, this one has no "created" timestamp.
            ObjectNode response = JSON.createObjectNode().put("id", id).put("object", "chat.completion").put("model", model);
            ObjectNode message = response.putArray("choices").addObject().put("index", 0).put("finish_reason", finish)
                    .putObject("message").put("role", "assistant");
            if (answer.tool() == null) {
                message.put("content", answer.text());
            } else {
                message.putNull("content").set("tool_calls", toolCalls);
            }
            response.set("usage", usage);
            send(exchange, 200, response.toString());
            return;
        }
        OutputStream out = startEvents(exchange);
        if (answer.tool() == null) {
            for (String piece : pieces(answer.text())) {
                // Every chunk repeats role "assistant", whereas the OpenAI stream puts the role
                // only in the first delta.
                event(out, null, chunk(id, model, JSON.createObjectNode().put("role", "assistant").put("content", piece), null));
            }
        } else {
            event(out, null, chunk(id, model, JSON.createObjectNode().put("role", "assistant").set("tool_calls", toolCalls), null));
        }
        event(out, null, chunk(id, model, JSON.createObjectNode(), finish));
        // This usage chunk is always sent, whereas the OpenAI API sends it only when the request
        // sets stream_options.include_usage.
        ObjectNode usageChunk = JSON.createObjectNode().put("id", id).put("object", "chat.completion.chunk").put("model", model);
        usageChunk.putArray("choices");
        usageChunk.set("usage", usage);
        event(out, null, usageChunk);
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
    }

    private static ObjectNode chunk(String id, String model, JsonNode delta, String finish) {
        ObjectNode chunk = JSON.createObjectNode().put("id", id).put("object", "chat.completion.chunk").put("model", model);
        ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
        choice.set("delta", delta);
        choice.put("finish_reason", finish);
        return chunk;
    }

    // ---- Anthropic messages

    private static void anthropic(HttpExchange exchange, JsonNode request) throws IOException {
        List<Msg> messages = new ArrayList<>();
        Map<String, String> toolOfCall = new HashMap<>();
        StringBuilder prompt = new StringBuilder(request.has("system") ? text(request.get("system")) : "");
        for (JsonNode m : request.path("messages")) {
            String role = m.path("role").asText();
            JsonNode content = m.path("content");
            if (content.isTextual()) {
                messages.add(new Msg(role, content.asText(), null));
                prompt.append(content.asText());
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (JsonNode block : content) {
                switch (block.path("type").asText()) {
                    case "text" -> text.append(block.path("text").asText());
                    case "tool_use" -> toolOfCall.put(block.path("id").asText(), block.path("name").asText());
                    case "tool_result" -> {
                        String result = text(block.path("content"));
                        prompt.append(result);
                        messages.add(new Msg("tool", result, toolOfCall.get(block.path("tool_use_id").asText())));
                    }
                    default -> { }
                }
            }
            if (!text.isEmpty()) {
                messages.add(new Msg(role, text.toString(), null));
                prompt.append(text);
            }
        }
        Map<String, JsonNode> tools = new LinkedHashMap<>();
        request.path("tools").forEach(t -> tools.put(t.path("name").asText(), t.path("input_schema")));
        Answer answer = answer(messages, tools, null);

        String id = "msg_" + UUID.randomUUID();
        // The model is echoed unchecked and max_tokens is not required, whereas the Anthropic
        // messages API rejects an unknown model and answers 400 without max_tokens.
        String model = request.path("model").asText();
        String stop = answer.tool() == null ? "end_turn" : "tool_use";
        String toolId = "toolu_" + UUID.randomUUID().toString().substring(0, 8);
        int inputTokens = tokens(prompt.toString());
        int outputTokens = tokens(answer.text() == null ? answer.arguments().toString() : answer.text());
        if (!request.path("stream").asBoolean(false)) {
            // The response lacks the "stop_sequence": null field that the Anthropic API includes.
            ObjectNode response = JSON.createObjectNode().put("id", id).put("type", "message").put("role", "assistant")
                    .put("model", model).put("stop_reason", stop);
            ObjectNode block = response.putArray("content").addObject();
            if (answer.tool() == null) {
                block.put("type", "text").put("text", answer.text());
            } else {
                block.put("type", "tool_use").put("id", toolId).put("name", answer.tool()).set("input", answer.arguments());
            }
            response.putObject("usage").put("input_tokens", inputTokens).put("output_tokens", outputTokens);
            send(exchange, 200, response.toString());
            return;
        }
        OutputStream out = startEvents(exchange);
        ObjectNode start = JSON.createObjectNode().put("type", "message_start");
        ObjectNode message = start.putObject("message").put("id", id).put("type", "message").put("role", "assistant")
                .put("model", model);
        message.putArray("content");
        message.putObject("usage").put("input_tokens", inputTokens).put("output_tokens", 1);
        // The Anthropic stream also sends ping events and gives stop_reason and stop_sequence as
        // null in message_start; this stream has neither.
        event(out, "message_start", start);
        ObjectNode blockStart = JSON.createObjectNode().put("type", "content_block_start").put("index", 0);
        if (answer.tool() == null) {
            blockStart.putObject("content_block").put("type", "text").put("text", "");
            event(out, "content_block_start", blockStart);
            for (String piece : pieces(answer.text())) {
                ObjectNode delta = JSON.createObjectNode().put("type", "content_block_delta").put("index", 0);
                delta.putObject("delta").put("type", "text_delta").put("text", piece);
                event(out, "content_block_delta", delta);
            }
        } else {
            blockStart.putObject("content_block").put("type", "tool_use").put("id", toolId).put("name", answer.tool())
                    .putObject("input");
            event(out, "content_block_start", blockStart);
            ObjectNode delta = JSON.createObjectNode().put("type", "content_block_delta").put("index", 0);
            // The whole arguments object goes out in one input_json_delta, whereas the Anthropic
            // API may split partial_json over several deltas.
            delta.putObject("delta").put("type", "input_json_delta").put("partial_json", answer.arguments().toString());
            event(out, "content_block_delta", delta);
        }
        event(out, "content_block_stop", JSON.createObjectNode().put("type", "content_block_stop").put("index", 0));
        ObjectNode end = JSON.createObjectNode().put("type", "message_delta");
        end.putObject("delta").put("stop_reason", stop).putNull("stop_sequence");
        end.putObject("usage").put("output_tokens", outputTokens);
        event(out, "message_delta", end);
        event(out, "message_stop", JSON.createObjectNode().put("type", "message_stop"));
    }

    // ---- HTTP

    private static OutputStream startEvents(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }

    private static void event(OutputStream out, String name, ObjectNode data) throws IOException {
        String event = (name == null ? "" : "event: " + name + "\n") + "data: " + data + "\n\n";
        out.write(event.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
