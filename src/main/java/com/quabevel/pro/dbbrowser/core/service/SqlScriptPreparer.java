/*
 * blocks does the core work. It cuts the range out of the script, splits it with the platform's
 * SqlProcessor and locates each statement's offsets in the script; in statement mode it keeps only
 * the statement at the position. prepareScript reports those blocks with their ids and the
 * parameters they use, parseParameters lists the parameters of the whole script, and blockById
 * turns an id back into text. An id only has meaning for the text it was made from, so a run by id
 * needs the same script text that the prepare saw.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.lexer.api.sql.SqlParameter;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.lexer.api.sql.SqlStatementParameter;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.dbbrowser.api.enums.ExecutionMode;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.PrepareScriptRepresentation;
import com.quabevel.pro.dbbrowser.core.mappers.QueryParameterMapper;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits editor text into the blocks that run, with their places in the text, and collects the parameters
 * they use. A block's id is its place in the script ("start:end"), so a run finds the same text again.
 */
@Singleton
public class SqlScriptPreparer {
    private static final Logger log = LoggerFactory.getLogger(SqlScriptPreparer.class);

    private final QueryParameterMapper queryParameterMapper;

    @Inject
    public SqlScriptPreparer(final QueryParameterMapper queryParameterMapper) {
        this.queryParameterMapper = queryParameterMapper;
    }

    /** A statement of the script; start (inclusive) and end (exclusive) are offsets in the whole script. */
    public record PreparedBlock(String id, String sql, int start, int end, List<SqlParameter> parameters) {

        /**
         * The id and end follow from the offsets: "select 1" (8 characters) at 10 gets id "10:18"
         * and end 18.
         */
        PreparedBlock(final String sql, final int start, final List<SqlParameter> parameters) {
            this(start + ":" + (start + sql.length()), sql, start, start + sql.length(), parameters);
        }
    }

    @SuppressWarnings("java:S107")
    public PrepareScriptRepresentation prepareScript(final PlatformInfo platformInfo,
                                                     final ScriptResourceRepresentation scriptResource,
                                                     @Nullable final RangeRepresentation range,
                                                     final RunQueryMode mode,
                                                     final int position,
                                                     final SqlParserOptions parserOptions,
                                                     final boolean isExplain,
                                                     final String sessionId,
                                                     final ExecutionMode execMode) {
        // Only AS_IS keeps the selected text as one block; every other mode splits it.
        final List<PreparedBlock> blocks = blocks(platformInfo.getSqlProcessor(), scriptResource, range, mode,
                position, parserOptions, execMode == ExecutionMode.AS_IS);
        log.debug("Prepared {} block(s) of {} in session {}{}", blocks.size(), scriptResource.id(), sessionId,
                isExplain ? " for explain" : "");
        return new PrepareScriptRepresentation(
                blocks.stream().map(b -> new PrepareScriptRepresentation.Block(b.id(), b.sql(), b.start(), b.end())).toList(),
                queryParameterMapper.toDto(parameters(blocks)));
    }

    /**
     * Covers the whole script in script mode, without range or position, so every statement adds
     * its parameters.
     */
    public List<Parameter> parseParameters(final PlatformInfo platformInfo, final ScriptResourceRepresentation script,
                                           final SqlParserOptions parserOptions) {
        return parameters(blocks(platformInfo.getSqlProcessor(), script, null, RunQueryMode.SCRIPT, null,
                parserOptions, false));
    }

    /**
     * The statements the mode selects within the range (the whole script without one): all of them, or the
     * one at the position. As is, the selected text stays one block.
     */
    public List<PreparedBlock> blocks(final SqlProcessor sqlProcessor, final ScriptResourceRepresentation script,
                                      @Nullable final RangeRepresentation range, final RunQueryMode mode,
                                      @Nullable final Integer position, final SqlParserOptions parserOptions,
                                      final boolean asIs) {
        // A null script is treated as empty text.
        final String text = script.script() == null ? "" : script.script();
        // The range is clamped to the text. On 100 characters, 5..500 becomes 5..100, and an end
        // before the start gives an empty part at the start.
        final int base = range == null ? 0 : Math.max(0, Math.min(range.start(), text.length()));
        final int limit = range == null ? text.length() : Math.max(base, Math.min(range.end(), text.length()));
        final String part = text.substring(base, limit);

        final List<PreparedBlock> blocks = new ArrayList<>();
        int from = 0;
        // The split flag is the opposite of asIs.
        for (final SqlStatement statement : sqlProcessor.parseWithSplit(part, !asIs, parserOptions).getStatements()) {
            // Statements keep the text as written, so each is found in the script after the previous one.
            final int found = part.indexOf(statement.getSql(), from);
            // A statement not found word for word is placed at the search point, so offsets still
            // grow from block to block.
            final int offset = found < 0 ? from : found;
            blocks.add(new PreparedBlock(statement.getSql(), base + offset,
                    statement.getParameters().stream().map(SqlStatementParameter::getParameter).toList()));
            // Searching resumes after this statement, so a statement repeated in the script maps
            // to its next occurrence, not its first.
            from = offset + statement.getSql().length();
        }
        // Only statement mode with a position narrows the list.
        if (mode != RunQueryMode.STATEMENT || position == null) {
            return blocks;
        }
        // The statement holding the position, or else the last one before it (the cursor after a ';').
        PreparedBlock selected = blocks.get(0);
        // Statements come in script order, so the last one starting at or before the position
        // wins. With starts 0, 15 and 40, position 20 picks the one at 15; a position before the
        // first start keeps the first block.
        for (final PreparedBlock block : blocks) {
            if (block.start() <= position) {
                selected = block;
            }
        }
        return List.of(selected);
    }

    /** The block a run asks for by id, read from the script again. */
    public PreparedBlock blockById(final ScriptResourceRepresentation script, final String blockId) {
        final String text = script.script() == null ? "" : script.script();
        // An id has the form start:end, as PreparedBlock makes it.
        final String[] bounds = blockId.split(":");
        try {
            // Text that is not a number, or a missing end part, throws and falls through to the
            // error below.
            final int start = Integer.parseInt(bounds[0]);
            final int end = Integer.parseInt(bounds[1]);
            // More than two parts, a negative start, a start after the end (as in "3:1") or an end
            // past the text are all rejected.
            if (bounds.length == 2 && 0 <= start && start <= end && end <= text.length()) {
                // Read back without parameters; the executor parses the SQL again to fill them.
                return new PreparedBlock(blockId, text.substring(start, end), start, end, List.of());
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // reported below
        }
        // Every rejected or unreadable id ends here, naming the id and the script.
        throw new QuabevelRuntimeException("Block '%s' is not a part of script %s".formatted(blockId, script.id()));
    }

    /** Each parameter once, by its name ignoring case, in the order the blocks use them. */
    private static List<Parameter> parameters(final List<PreparedBlock> blocks) {
        // Insertion order keeps first use, and putIfAbsent keeps the first spelling and defaults,
        // so Id followed by ID gives one parameter named Id.
        final Map<String, Parameter> parameters = new LinkedHashMap<>();
        for (final PreparedBlock block : blocks) {
            for (final SqlParameter parameter : block.parameters()) {
                parameters.putIfAbsent(parameter.getName().toLowerCase(Locale.ENGLISH),
                        new Parameter(parameter.getName(), List.copyOf(parameter.getDefaultValues())));
            }
        }
        // Returned as an unmodifiable list.
        return List.copyOf(parameters.values());
    }
}
