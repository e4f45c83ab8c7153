package com.quabevel.lexer.core.sql.clean;

import java.util.List;
import java.util.function.Predicate;

/**
 * Script Cleaner Block Structure defines all the markers and conditions for a block of code that is
 * masked or removed during cleaning of the script for the tokenization.
 * @param bodyPreservePredicate when predicate is true for block's body, it will be preserved.
 *     By default the body is never preserved.
 * @param replaceWithSpace when true: the whole block including its markers is masked; otherwise
 *     the markers are kept and the body is kept or dropped according to bodyPreservePredicate
 * @param ignores sequences inside the body that are skipped without checking for the finish marker
 * @param start start marker defining the block region
 * @param finish finish marker defining the block region
 */
public record ScriptCleanerBlock(
        String start,
        String finish,
        List<String> ignores,
        boolean replaceWithSpace,
        Predicate<String> bodyPreservePredicate
) {
    /**
     * Default for every convenience constructor: the body of a kept-marker block is always
     * dropped.
     */
    private static final Predicate<String> BODY_NEVER_PRESERVED = body -> false;

    public ScriptCleanerBlock {
        // Null ignores become an empty list, and the copy makes the record's list immutable. The
        // single-ignore constructors reject a null ignore because List.of does not accept null.
        ignores = ignores == null ? List.of() : List.copyOf(ignores);
    }

    public ScriptCleanerBlock(String start, String finish) {
        this(start, finish, List.of(), false, BODY_NEVER_PRESERVED);
    }

    public ScriptCleanerBlock(String start, String finish, String ignore) {
        this(start, finish, List.of(ignore), false, BODY_NEVER_PRESERVED);
    }

    public ScriptCleanerBlock(String start, String finish, List<String> ignores) {
        this(start, finish, ignores, false, BODY_NEVER_PRESERVED);
    }

    public ScriptCleanerBlock(String start, String finish, boolean replaceWithSpace) {
        this(start, finish, List.of(), replaceWithSpace, BODY_NEVER_PRESERVED);
    }

    public ScriptCleanerBlock(String start, String finish, String ignore, boolean replaceWithSpace) {
        this(start, finish, List.of(ignore), replaceWithSpace, BODY_NEVER_PRESERVED);
    }

    /**
     * For blocks delimited by the same marker on both sides, such as quoted text.
     */
    public ScriptCleanerBlock(String startAndFinish) {
        this(startAndFinish, startAndFinish, List.of(), false, BODY_NEVER_PRESERVED);
    }

    public ScriptCleanerBlock withBodyPreservePredicate(Predicate<String> bodyPreservePredicate) {
        // Records are immutable, so this returns a new block that differs only in the predicate.
        return new ScriptCleanerBlock(start, finish, ignores, replaceWithSpace, bodyPreservePredicate);
    }

}
