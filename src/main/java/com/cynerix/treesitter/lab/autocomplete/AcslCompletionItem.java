/*
 * An immutable completion proposal whose short constructors fill in defaults: the label falls back
 * to insertText, priority to 0, documentation and import to null, and snippet to false. The with
 * methods return a copy with one field changed, so items are built by chaining, e.g. new
 * AcslCompletionItem("x", Kind.KEYWORD, null).withSnippet(). Record equality compares all eight
 * components, so two items that differ only in details or priority both survive a merge in a set.
 */
package com.cynerix.treesitter.lab.autocomplete;

/**
 * One completion proposal. Items compare by value, so equal proposals from several rules collapse in a set.
 *
 * @param priority higher sorts first; 0 for most items
 * @param documentation markdown shown beside the item, or null
 * @param importAction an import line the editor adds when the item is taken, or null
 * @param snippet insertText holds placeholders such as {@code $0}
 */
public record AcslCompletionItem(
        String insertText,
        String label,
        Kind kind,
        String details,
        int priority,
        String documentation,
        AcslImportAction importAction,
        boolean snippet)
{
    /**
     * The category of a proposal: SQL columns and tables, keywords, and the CSL constructs.
     */
    public enum Kind
    {
        COLUMN,
        TABLE,
        KEYWORD,
        CSL_BLOCK,
        CSL_CONSTANT,
        CSL_PACKAGE,
        CSL_PUBLICATION_BLOCK,
        CSL_TEST_BLOCK
    }

    public AcslCompletionItem(String insertText, Kind kind, String details) {
        this(insertText, insertText, kind, details);
    }

    public AcslCompletionItem(String insertText, String label, Kind kind, String details) {
        this(insertText, label, kind, details, 0);
    }

    public AcslCompletionItem(String insertText, String label, Kind kind, String details, int priority) {
        this(insertText, label, kind, details, priority, null, null, false);
    }

    public AcslCompletionItem withDocumentation(String documentation) {
        return new AcslCompletionItem(insertText, label, kind, details, priority, documentation, importAction, snippet);
    }

    public AcslCompletionItem withImportAction(AcslImportAction importAction) {
        return new AcslCompletionItem(insertText, label, kind, details, priority, documentation, importAction, snippet);
    }

    /**
     * There is no matching call that sets snippet back to false; that takes a new item from the
     * full constructor.
     */
    public AcslCompletionItem withSnippet() {
        return new AcslCompletionItem(insertText, label, kind, details, priority, documentation, importAction, true);
    }
}
