/*
 * Builds the Context for four one-shot SQL tasks. Each task starts from base, which stacks the
 * application instructions, the task sentence, the user's custom prompt if there is one, and the
 * format rule, in that order. Each task then sets a user prompt that puts the request's code in an
 * sql fence. The error and plan tasks also add the request detail in a plain fence.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.CustomPromptService;
import com.quabevel.core.assistantai.core.llm.model.ApplicationInstructions;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.google.inject.Inject;

/** The contexts of the explain, optimize, explain-error and explain-plan calls. */
public class AssistantInstructions {

    private final ApplicationInstructions applicationInstructions;
    private final CustomPromptService customPromptService;

    @Inject
    public AssistantInstructions(final ApplicationInstructions applicationInstructions,
            final CustomPromptService customPromptService) {
        this.applicationInstructions = applicationInstructions;
        this.customPromptService = customPromptService;
    }

    public Context explain(final ChatRequest request) {
        return base("Explain what the given SQL code does, step by step, in plain language.")
                .userPrompt("Explain this code:\n" + sql(request.code()));
    }

    public Context optimize(final ChatRequest request) {
        return base("""
                Optimize the given SQL code: make it faster or simpler while it returns the same result. \
                Give the optimized code first, then say briefly what changed and why.""")
                .userPrompt("Optimize this code:\n" + sql(request.code()));
    }

    public Context explainError(final ChatRequest request) {
        // The detail is concatenated as is, so a null detail would show up as the text null inside
        // the fence.
        return base("Explain why the given SQL query failed with the given error, and show the corrected query.")
                .userPrompt("This query:\n" + sql(request.code()) + "\nfailed with this error:\n```\n"
                        + request.detail() + "\n```");
    }

    public Context explainPlan(final ChatRequest request) {
        // A null code leaves out the query section entirely, leaving only the plan. explain and
        // explainError instead put an empty string in the fence.
        return base("""
                Explain the given execution plan of the query: what each step does, where the cost is, and how \
                the query or its indexes could be improved.""")
                .userPrompt((request.code() == null ? "" : "The query:\n" + sql(request.code()) + "\n")
                        + "Its execution plan:\n```\n" + request.detail() + "\n```");
    }

    private Context base(final String task) {
        // Blank application instructions are dropped by addInstructions, so the task sentence then
        // opens the system prompt.
        final Context context = new Context().addInstructions(applicationInstructions.text()).addInstructions(task);
        // Uses the same wording as UserCustomPrompt, so one-shot and inline calls present the
        // user's instructions the same way.
        customPromptService.customPrompt()
                .ifPresent(prompt -> context.addInstructions("Follow these instructions of the user:\n" + prompt));
        // Reuses FormatPrompt.FORMAT, so the format rule reads exactly as in inline chat.
        return context.addInstructions(FormatPrompt.FORMAT);
    }

    private static String sql(final String code) {
        // For example, select 1 becomes ```sql, newline, select 1, newline, ```. A null code gives
        // a fence with an empty line.
        return "```sql\n" + (code == null ? "" : code) + "\n```";
    }
}
