/*
 * Exposes an ask_question tool to the model. execute parses the raw questions array from the call
 * arguments and renumbers the questions q_1, q_2, … and each question's options option_1,
 * option_2, …. It passes that list to the context's question call and turns the returned answers
 * into a plain Q/A transcript string. Answers are paired with questions by list position, not by
 * id, so missing answers show as skipped. overview and describe only count the questions to build
 * a short progress label.
 */
package com.quabevel.core.assistantai.agentv2.core.question;

import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.core.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Tool that lets the agent suspend execution and ask the user one or more questions.
 *
 * <p>The loop tool handler delegates entirely to
 * {@link com.quabevel.core.assistantai.agentv2.api.ToolContext#question} and formats the
 * resulting {@link com.quabevel.core.assistantai.agentv2.api.SuspensionReply.QuestionAnswer}
 * list as a plain-text Q&A transcript for the LLM.
 */
public class AskQuestionTool implements Tool {

    /**
     * Used by both name() and definition(), so the advertised tool name and the registered name
     * stay the same.
     */
    public static final String TOOL_NAME = "ask_question";
    /**
     * Markdown guidance kept as a public constant beside TOOL_NAME; its rules on options and
     * multiple mirror the parameter schema built in definition().
     */
    public static final String INSTRUCTIONS = """
            ## Asking the User Questions
            
            Use `ask_question` when you need clarification before you can produce the correct output.
            
            **When to use:**
            - The user's intent is genuinely ambiguous and any assumption would risk wrong output.
            - You need a preference the user has not expressed (e.g. target database, formatting style).
            
            **When NOT to use:**
            - Information is already present in the conversation, can be inferred from context, or is available via another tool.
            - You are mid-execution and already have enough context to proceed.
            - A reasonable default exists — apply it and mention the assumption instead.
            
            **Rules:**
            - When choices are known, provide `options` with `title` + `description`; omit for free-text questions.
            - Set `multiple: true` only when the user should genuinely pick more than one option.
            """;


    // ── Tool interface ────────────────────────────────────────────────────────

    @Override
    public String name() {
        return TOOL_NAME;
    }

    @Override
    public ToolDefinition definition() {
        // The schema makes questions a required array whose items need a question string and may
        // add a multiple flag and an options array of title/description objects; the five-question
        // and 150-character limits exist only in this description text and are not checked by
        // parseQuestions.
        return ToolDefinition.of(TOOL_NAME,
                "Suspend and ask the user a batch of questions before proceeding. " +
                        "Batch all related questions into a single call — never call this tool sequentially. " +
                        "Maximum 5 questions; each must be concise (max 150 chars) and cover a single topic.",
                ToolDefinition.parametersBuilder()
                        .requiredArrayOfObjects("questions",
                                "Questions to ask.",
                                ToolDefinition.parametersBuilder()
                                        .required("question", ToolDefinition.Type.STRING,
                                                "Short, unambiguous question text. Single topic only.")
                                        .optional("multiple", ToolDefinition.Type.BOOLEAN,
                                                "Allow selecting multiple options.")
                                        .optionalArrayOfObjects("options",
                                                "Predefined choices.",
                                                ToolDefinition.parametersBuilder()
                                                        .required("title", ToolDefinition.Type.STRING,
                                                                "Short label (1–5 words).")
                                                        .required("description", ToolDefinition.Type.STRING,
                                                                "One sentence elaboration.")))
                        .build());
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(Map<String, Object> args) {
        // A list counts by its raw size, including non-map entries that parseQuestions later
        // drops, so [map, "x"] reports 2; a missing or non-list value counts as 1.
        return Messages.describeQuestions(args.get("questions") instanceof List<?> l ? l.size() : 1);
    }

    // ── Execution ─────────────────────────────────────────────────────────────

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
        // A non-list questions value makes parseQuestions throw IllegalArgumentException, which
        // leaves execute as an exception rather than a ToolResult.
        var rawQuestions = parseQuestions(args);
        // An empty array, or one whose entries are all non-maps, returns at once without calling
        // ctx.question.
        if (rawQuestions.isEmpty()) {
            return ToolResult.output(Messages.questionsAsked(), "No questions provided.");
        }

        // Re-number sequentially — one call, single batch, consistent IDs
        List<SuspensionRequest.Question> questions = IntStream.range(0, rawQuestions.size())
                .mapToObj(i -> {
                    var q = rawQuestions.get(i);
                    // parseQuestion leaves the id empty, so the id is taken from position here:
                    // three parsed questions become q_1, q_2 and q_3, counted after non-map
                    // entries were filtered out.
                    return new SuspensionRequest.Question(
                            "q_" + (i + 1),
                            q.question(), q.options(), q.multiple());
                })
                .toList();

        // The answers list is later matched to questions by index in formatAnswers, not by the q_N
        // ids.
        var answers = ctx.question(questions);

        return ToolResult.output(
                Messages.questionsAsked(),
                formatAnswers(questions, answers));
    }

    // ── Parsing ───────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static List<SuspensionRequest.Question> parseQuestions(Map<String, Object> args) {
        var raw = args.get("questions");
        // Entries that are not maps are silently dropped, so [map, "x", map] yields two questions
        // and later ids follow the filtered order.
        if (!(raw instanceof List<?> list)) throw new IllegalArgumentException("'questions' must be an array");
        return list.stream()
                .filter(q -> q instanceof Map)
                .map(q -> parseQuestion((Map<String, Object>) q))
                .toList();
    }

    @SuppressWarnings("unchecked")
    private static SuspensionRequest.Question parseQuestion(Map<String, Object> q) {
        // A missing question key gives null text; a non-string value fails this cast with
        // ClassCastException.
        String text = (String) q.get("question");
        // Only an actual Boolean true enables multiple selection; a string "true" or a missing key
        // gives false.
        boolean multiple = q.get("multiple") instanceof Boolean b && b;
        // options stays null when the key is absent or not a list, and formatSingleAnswer then
        // skips option lookup and uses only free text.
        List<SuspensionRequest.QuestionOption> options = null;
        if (q.get("options") instanceof List<?> opts) {
            var optList = opts.stream().filter(o -> o instanceof Map).map(o -> (Map<String, Object>) o).toList();
            // Option ids come from position after filtering; getOrDefault supplies "" only when
            // the description key is absent, not when it is mapped to null.
            options = IntStream.range(0, optList.size())
                    .mapToObj(i -> new SuspensionRequest.QuestionOption(
                            "option_" + (i + 1),
                            (String) optList.get(i).get("title"),
                            (String) optList.get(i).getOrDefault("description", "")))
                    .toList();
        }
        // The empty id is a placeholder that execute replaces with q_N.
        return new SuspensionRequest.Question("", text, options, multiple);
    }

    // ── Formatting ────────────────────────────────────────────────────────────

    private static String formatAnswers(
            List<SuspensionRequest.Question> questions,
            List<SuspensionReply.QuestionAnswer> answers) {
        return IntStream.range(0, questions.size())
                .mapToObj(i -> {
                    int n = i + 1;
                    var q = questions.get(i);
                    // Questions beyond the end of the answer list get an answer with no ids and
                    // null free text, so with three questions and two answers Q3 prints as
                    // (skipped).
                    var a = i < answers.size() ? answers.get(i)
                            : new SuspensionReply.QuestionAnswer(List.of(), null, q);
                    // Produces blocks such as "Q1:\nWhich format?\nA1:\nCSV", separated by a blank
                    // line through the joining collector.
                    return "Q%d:\n%s\nA%d:\n%s".formatted(n, q.question(), n, formatSingleAnswer(q, a));
                })
                .collect(Collectors.joining("\n\n"));
    }

    private static String formatSingleAnswer(
            SuspensionRequest.Question question,
            SuspensionReply.QuestionAnswer answer) {
        ArrayList<String> parts = new ArrayList<>();
        if (question.options() != null) {
            // Titles are added in the order of the chosen ids; an id matching no option is ignored
            // rather than failing.
            for (String id : answer.ids()) {
                question.options().stream()
                        .filter(o -> o.id().equals(id))
                        .map(SuspensionRequest.QuestionOption::title)
                        .findFirst()
                        .ifPresent(parts::add);
            }
        }
        // Free text is added after any option titles, so ids [option_2] plus the text "also JSON"
        // give "<title of option_2>, also JSON".
        if (answer.freeText() != null && !answer.freeText().isBlank()) {
            parts.add(answer.freeText());
        }
        // No matched option and no non-blank free text yields the literal (skipped).
        return parts.isEmpty() ? "(skipped)" : String.join(", ", parts);
    }
}
