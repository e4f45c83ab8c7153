/*
 * Holds the fixed assistant instructions text, which is the same for every call and never changes
 * at run time.
 */
package com.quabevel.core.assistantai.core.llm.model;

/** The instructions every one-shot call starts with. */
public class ApplicationInstructions {

    private static final String INSTRUCTIONS = """
            You are an AI assistant built into a SQL editor. You help data professionals write, understand \
            and improve SQL and the scripts around it. Be direct and accurate; when you are unsure, say so. \
            Use the exact names of tables, columns and catalog items given in the context.""";

    /**
     * Returns the constant; the escaped line ends make it a single paragraph.
     */
    public String text() {
        return INSTRUCTIONS;
    }
}
