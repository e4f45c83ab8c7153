/*
 * Gives a generated token parser the helpers its grammar actions use to build the script's syntax
 * tree, track source positions and report errors. Each build method turns the current token, from
 * getToken(0), or the given start token into Coordinates and creates a node bound to the shared
 * sourceCode, with scope added for declarations and assignments. Declarations pass through
 * processDecl, which enforces the order script meta, then imports, then code, before buildProgram
 * wraps everything in a Script. When a declaration fails to parse, the buildBad methods skip
 * tokens with skipToNextDecl and keep the error as a node so parsing can go on. sourceCode, scope
 * and errorPositionFactory have no initializer and are read by almost every method, so they must
 * be set before parseScript is called.
 */
package com.quabevel.script.core.lang.ast;

import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.ErrorPosition;
import com.quabevel.script.api.Position;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.SourceCode;
import com.quabevel.script.core.lang.ast.body.BodyExpr;
import com.quabevel.script.core.lang.ast.body.BodyForLoop;
import com.quabevel.script.core.lang.ast.body.BodyIf;
import com.quabevel.script.core.lang.ast.body.BodyParameter;
import com.quabevel.script.core.lang.ast.body.BodyPart;
import com.quabevel.script.core.lang.ast.body.BodyText;
import com.quabevel.script.core.lang.ast.declaration.BadDecl;
import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockBody;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockConstBlock;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockMeta;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockReturnType;
import com.quabevel.script.core.lang.ast.declaration.ConstBlock;
import com.quabevel.script.core.lang.ast.declaration.Decl;
import com.quabevel.script.core.lang.ast.declaration.Macro;
import com.quabevel.script.core.lang.ast.declaration.TestCodeBlock;
import com.quabevel.script.core.lang.ast.expression.ArgumentExpr;
import com.quabevel.script.core.lang.ast.expression.BinaryExpr;
import com.quabevel.script.core.lang.ast.expression.BinaryOp;
import com.quabevel.script.core.lang.ast.expression.BinaryOpNode;
import com.quabevel.script.core.lang.ast.expression.BooleanLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.CallCodeBlockExpr;
import com.quabevel.script.core.lang.ast.expression.Expr;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;
import com.quabevel.script.core.lang.ast.expression.IndexExpr;
import com.quabevel.script.core.lang.ast.expression.KeyValueExpr;
import com.quabevel.script.core.lang.ast.expression.KeywordExpr;
import com.quabevel.script.core.lang.ast.expression.ListLiteral;
import com.quabevel.script.core.lang.ast.expression.MapLiteral;
import com.quabevel.script.core.lang.ast.expression.NullLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.NumberLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.ParameterExpr;
import com.quabevel.script.core.lang.ast.expression.QualidentExpr;
import com.quabevel.script.core.lang.ast.expression.StringLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.UnaryExpr;
import com.quabevel.script.core.lang.ast.expression.UnaryOp;
import com.quabevel.script.core.lang.ast.statement.AssignStmt;
import com.quabevel.script.core.lang.runtime.ErrorPositionFactory;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A subclass supplies the grammar entry point Program, token access through getToken and
 * getNextToken, lexer state switching through setState, and generateParseException; every other
 * method here builds on those five.
 */
public abstract class AbstractParser {
    // token kinds that end the current declaration
    private static final Set<Integer> CURR_DECL_END_KINDS = Set.of(
            67,
            64);
    // token kinds that start the next declaration
    private static final Set<Integer> NEXT_DECL_START_KINDS = Set.of(
            4,
            68,
            63,
            65,
            73);

    /**
     * Passed to every node built here and to every error position, so all of them refer to the
     * same script text.
     */
    protected SourceCode sourceCode;
    /**
     * Given to declaration-level nodes and assignments, but not to expressions or body parts.
     */
    protected Scope scope;
    /**
     * Type name given to implicit code blocks made by buildDefaultCodeBlock.
     */
    protected String defaultCodeBlockType;

    /**
     * Turns a begin position in sourceCode into the ErrorPosition attached to each
     * QuabevelScriptException raised here.
     */
    protected ErrorPositionFactory errorPositionFactory;

    /**
     * Incremented before each use, so the first anonymous name ends in _1. It is never reset, so
     * names stay unique for the life of one parser instance.
     */
    private int anonymousCodeBlockIndex;
    /**
     * Holds default code blocks whose text was only blank tokens of kind 79. Membership goes by
     * reference, not equals, so only those exact block objects are exempt from the ordering checks
     * in processDecl.
     */
    private final Set<Decl> commentOnlyDecls = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Assembles the final Script from the lists that processDecl filled, using at most one script
     * meta.
     */
    public Script buildProgram(final List<AbstractScriptMeta<?>> scriptMetas,
                               final List<AbstractImport> imports,
                               final List<Decl> decls) {
        final AbstractScriptMeta<? extends AbstractScriptMeta<?>> scriptMeta =
                switch (scriptMetas.size()) {
                    case 0 -> null;
                    case 1 -> scriptMetas.getFirst();
                    // The error points at the second meta, index 1, because the first one was
                    // valid.
                    default -> throw QuabevelScriptException.multipleScriptMetaDeclarations(errorPositionFactory.forSourceCode(sourceCode, scriptMetas.get(1).getCoordinates().begin()));
                };

        return new Script(sourceCode, scriptMeta, imports, decls, scope);
    }

    protected ScriptMeta buildScriptMeta(Coordinates startCoordinates, MapLiteral mapLiteral) {
        return new ScriptMeta(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), mapLiteral);
    }

    /**
     * skipToNextDecl consumes the broken tokens, so the resulting node spans from startToken to
     * the last token it reached, and the exception is stored rather than thrown.
     */
    protected BadScriptMeta buildBadScriptMeta(Token startToken, Exception e) {
        final Token end = skipToNextDecl();
        final Coordinates startCoordinates = coordinates(startToken);
        final Coordinates coordinates = startCoordinates.mergeToEnd(coordinates(end));
        return new BadScriptMeta(sourceCode, coordinates, convertParsingException(e));
    }

    /**
     * A nameless broken declaration still gets a generated anonymous name, so it is numbered just
     * like a valid anonymous block.
     */
    protected BadDecl buildBadDecl(Token startToken, Exception e, @Nullable IdentifierExpr name) {
        final Token end = skipToNextDecl();
        final Coordinates startCoordinates = coordinates(startToken);
        final Coordinates coordinates = startCoordinates.mergeToEnd(coordinates(end));
        if (name == null) {
            name = anonymousCodeBlockName(startCoordinates.endAsBegin());
        }
        return new BadDecl(sourceCode, scope, coordinates, convertParsingException(e), name);
    }

    protected BadImport buildBadImport(Token startToken, Exception e) {
        final Token end = skipToNextDecl();
        final Coordinates startCoordinates = coordinates(startToken);
        final Coordinates coordinates = startCoordinates.mergeToEnd(coordinates(end));
        return new BadImport(sourceCode, coordinates, convertParsingException(e));
    }

    protected Import buildImport(Token startToken, StringLiteralExpr path, @Nullable IdentifierExpr alias, boolean eof) {
        final Coordinates coordinates = eof
                ? coordinates(startToken).endAsBegin()
                : coordinates(startToken).mergeToEnd(currentCoordinates());
        return new Import(sourceCode, coordinates, path, alias);
    }

    /**
     * Returns null for an empty body, so callers must handle a missing block even though the
     * return type is not marked nullable.
     */
    protected CodeBlock buildDefaultCodeBlock(Token startToken, CodeBlockBody body) {
        if (body.isEmpty()) {
            return null;
        }
        final Coordinates coordinates = body.getCoordinates();
        final IdentifierExpr name = anonymousCodeBlockName(coordinates.endAsBegin());
        final IdentifierExpr type = defaultCodeBlockType(coordinates.endAsBegin());
        final CodeBlock codeBlock = CodeBlock.createImplicit(sourceCode, scope, coordinates, type, name, body);
        // The check runs from startToken through the current token. If every token in that run is
        // blank and of kind 79, the block is recorded so it does not count as code in processDecl.
        if (isCommentOnly(startToken, token())) {
            commentOnlyDecls.add(codeBlock);
        }
        return codeBlock;
    }

    protected CodeBlockBody buildCodeBlockBody(final List<BodyPart> bodyParts) {
        // Needs at least one body part: get(0) on an empty list throws IndexOutOfBoundsException.
        // The span starts at the first part and ends at the current token.
        return new CodeBlockBody(sourceCode, bodyParts.get(0).getCoordinates().mergeToEnd(currentCoordinates()), bodyParts);
    }

    protected BodyText buildBodyText(String body, Coordinates startCoordinates) {
        return new BodyText(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), body);
    }

    protected CodeBlockMeta buildCodeBlockMeta(Coordinates startCoordinates, MapLiteral mapLiteral) {
        return new CodeBlockMeta(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), mapLiteral);
    }

    protected CodeBlockConstBlock buildCodeBlockConstBlock(Coordinates startCoordinates, List<AssignStmt> assignStmts) {
        return new CodeBlockConstBlock(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), assignStmts);
    }

    protected ConstBlock buildConstBlock(Coordinates startCoordinates, List<AssignStmt> assignStmts) {
        return new ConstBlock(sourceCode, scope, startCoordinates.mergeToEnd(currentCoordinates()), assignStmts);
    }

    protected CodeBlock buildCodeBlock(Coordinates startCoordinates,
                                       IdentifierExpr type,
                                       @Nullable IdentifierExpr name,
                                       List<IdentifierExpr> parameters,
                                       @Nullable CodeBlockMeta meta,
                                       @Nullable CodeBlockConstBlock constBlock,
                                       @Nullable CodeBlockReturnType returnType,
                                       @Nullable CodeBlockBody body) {
        // Unnamed explicit blocks share the same counter as implicit ones, e.g. an implicit block
        // and then an unnamed explicit one get suffixes _1 and _2.
        if (name == null) {
            name = anonymousCodeBlockName(startCoordinates.endAsBegin());
        }
        final CodeBlock codeBlock = CodeBlock.createExplicitWithFormalParameters(sourceCode, scope, startCoordinates.mergeToEnd(currentCoordinates()), type, name, parameters, body);
        codeBlock.setMeta(meta);
        codeBlock.setConstBlock(constBlock);
        // Meta and const block are set even when null, but the return type is set only when
        // present, so a missing one leaves whatever default CodeBlock already has.
        if (returnType != null) {
            codeBlock.setReturnType(returnType);
        }
        return codeBlock;
    }

    protected CodeBlockReturnType buildCodeBlockReturnType() {
        // The current token's trimmed image must match a known return type. Otherwise the error
        // points at the start of that token.
        return CodeBlockReturnType.find(image().trim())
                .orElseThrow(() -> QuabevelScriptException.invalidReturnType(errorPositionFactory.forSourceCode(sourceCode, currentCoordinates().begin())));
    }

    protected TestCodeBlock buildTestCodeBlock(Coordinates startCoordinates,
                                               final IdentifierExpr type,
                                               IdentifierExpr name,
                                               @Nullable CodeBlockMeta meta,
                                               @Nullable CodeBlockBody body) {
        return new TestCodeBlock(sourceCode, scope, startCoordinates.mergeToEnd(currentCoordinates()), type, name, meta, body);
    }

    protected Macro buildMacro(Coordinates startCoordinates,
                               IdentifierExpr name,
                               List<IdentifierExpr> parameters,
                               @Nullable CodeBlockMeta meta,
                               @Nullable CodeBlockBody body) {
        return new Macro(sourceCode, scope, startCoordinates.mergeToEnd(currentCoordinates()), name, parameters, meta, body);
    }

    /**
     * Arguments are checked before the node is built, so a mixed call never yields a
     * CallCodeBlockExpr.
     */
    protected CallCodeBlockExpr buildCallExpression(QualidentExpr qualident, List<ArgumentExpr> args) {
        final Coordinates coordinates = qualident.getCoordinates().mergeToEnd(currentCoordinates());
        validateArguments(args);
        return new CallCodeBlockExpr(sourceCode, coordinates, qualident, args);
    }

    /**
     * Each flag flips only once, so at most one argument can be marked, the first one that
     * switches style. For (a, b=1, c), a sets seenPositional, b is named after a positional and is
     * marked, and c is skipped because seenPositional is already true, so the error points at b.
     */
    private void validateArguments(List<ArgumentExpr> arguments) {
        boolean seenPositional = false;
        boolean seenNamed = false;
        ArgumentExpr errorArg = null;
        for (ArgumentExpr argument : arguments) {
            if (!seenNamed && argument.isNamed()) {
                if (seenPositional) {
                    errorArg = argument;
                }
                seenNamed = true;
            }
            if (!seenPositional && argument.isPositional()) {
                if (seenNamed) {
                    errorArg = argument;
                }
                seenPositional = true;
            }
        }
        if (errorArg != null) {
            throw QuabevelScriptException.callMixedArgs(errorPositionFactory.forSourceCode(sourceCode, errorArg.getCoordinates().begin()));
        }
    }

    protected ArgumentExpr buildArgumentExpr(@Nullable IdentifierExpr name, Expr value) {
        // A positional argument spans only its value, while a named one spans from the name to the
        // end of the value.
        final Coordinates coordinates = name == null
                ? value.getCoordinates()
                : name.getCoordinates().mergeToEnd(value.getCoordinates());
        return new ArgumentExpr(sourceCode, coordinates, name, value);
    }

    protected AssignStmt buildAssignStmt(AssignStmt.AssignType type, IdentifierExpr name, Expr value) {
        final Coordinates coordinates = name.getCoordinates().mergeToEnd(value.getCoordinates());
        return new AssignStmt(sourceCode, scope, type, coordinates, name, value);
    }

    protected BodyParameter buildBodyParameter(ParameterExpr expr) {
        // Uses the current token's span alone, because a parameter is a single token.
        return new BodyParameter(sourceCode, currentCoordinates(), expr);
    }

    protected ParameterExpr buildParameterExpr() {
        // The image is trimmed, so whitespace the token may carry does not become part of the
        // parameter name.
        final String param = image().trim();
        return new ParameterExpr(sourceCode, currentCoordinates(), param);
    }

    protected BodyForLoop buildBodyForLoop(Coordinates startCoordinates,
                                           @Nullable IdentifierExpr index,
                                           IdentifierExpr value,
                                           Expr collection,
                                           CodeBlockBody body,
                                           @Nullable Expr separator) {
        return new BodyForLoop(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), index, value, collection, body, separator);
    }

    /**
     * The list must not be empty, since getFirst throws NoSuchElementException. The last branch is
     * changed in place to end at the current token before the whole span is computed, so both it
     * and the BodyIf end there.
     */
    protected BodyIf buildBodyIf(List<BodyIf.Branch> branches) {
        final BodyIf.Branch first = branches.getFirst();
        final BodyIf.Branch last = branches.getLast();
        last.setCoordinates(last.getCoordinates().mergeToEnd(currentCoordinates()));
        return new BodyIf(sourceCode, first.getCoordinates().mergeToEnd(last.getCoordinates()), branches);
    }

    protected BodyIf.Branch.If buildBodyIfBranchIf(Coordinates startCoordinates, Expr condition, CodeBlockBody body) {
        return new BodyIf.Branch.If(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), condition, body);
    }

    protected BodyIf.Branch.Else buildBodyIfBranchElse(Coordinates startCoordinates, CodeBlockBody body) {
        return new BodyIf.Branch.Else(sourceCode, startCoordinates.mergeToEnd(currentCoordinates()), body);
    }

    protected BodyExpr buildBodyExpr(Token start, Expr expr) {
        final Coordinates coordinates = coordinates(start).mergeToEnd(currentCoordinates());
        return new BodyExpr(sourceCode, coordinates, expr);
    }

    protected IdentifierExpr buildIdentifier() {
        final String identifier = image().trim();
        return new IdentifierExpr(sourceCode, currentCoordinates(), identifier);
    }

    protected QualidentExpr buildQualident(@Nullable IdentifierExpr qualifier, IdentifierExpr name) {
        // Starts with the name's span and widens it to begin at the qualifier when there is one,
        // e.g. for a.b it runs from a to b.
        final QualidentExpr qualident = new QualidentExpr(sourceCode, name.getCoordinates(), qualifier, name);
        if (qualifier != null) {
            qualident.setCoordinates(qualifier.getCoordinates().mergeToEnd(qualident.getCoordinates()));
        }
        return qualident;
    }

    protected MapLiteral buildMapLiteral(Token startToken, List<KeyValueExpr> keyValues) {
        return new MapLiteral(sourceCode, coordinates(startToken).mergeToEnd(currentCoordinates()), keyValues);
    }

    protected KeywordExpr buildKeyword() {
        final String keyword = image().trim();
        return new KeywordExpr(sourceCode, currentCoordinates(), keyword);
    }

    protected KeyValueExpr buildKeyValue(Expr key, Expr value) {
        return new KeyValueExpr(sourceCode, key.getCoordinates().mergeToEnd(value.getCoordinates()), key, value);
    }

    protected ListLiteral buildListLiteral(final Token startToken, final List<Expr> elems) {
        return new ListLiteral(sourceCode, coordinates(startToken).mergeToEnd(currentCoordinates()), elems);
    }

    /**
     * No new node is made: the inner expression's coordinates are overwritten to cover the span
     * from startToken to the current token.
     */
    protected Expr buildEnclosedExpr(Token startToken, Expr expr) {
        final Coordinates coordinates = coordinates(startToken).mergeToEnd(currentCoordinates());
        expr.setCoordinates(coordinates);
        return expr;
    }

    protected UnaryExpr buildUnaryExpr(Expr expr, @Nullable Token opToken) {
        // Both a null token and an image that no UnaryOp matches raise unknownOperation at the
        // current token. That is why coordinates(opToken) below is never reached with null.
        final UnaryOp op = Optional.ofNullable(opToken).flatMap(t -> UnaryOp.find(t.image))
                .orElseThrow(() -> QuabevelScriptException.unknownOperation(errorPositionFactory.forSourceCode(sourceCode, currentCoordinates().begin())));
        final Coordinates coordinates = coordinates(opToken).mergeToEnd(currentCoordinates());
        return new UnaryExpr(sourceCode, coordinates, op, expr);
    }

    protected BinaryExpr buildBinaryExpr(Expr left, Expr right, @Nullable Token opToken) {
        // The operator node keeps the operator token's own span, while the expression spans from
        // the left operand to the right one rather than to the current token.
        final BinaryOpNode op = Optional.ofNullable(opToken)
                .flatMap(t -> BinaryOp.find(t.image).map(o -> new BinaryOpNode(sourceCode, coordinates(opToken), o)))
                .orElseThrow(() -> QuabevelScriptException.unknownOperation(errorPositionFactory.forSourceCode(sourceCode, currentCoordinates().begin())));
        final Coordinates coordinates = left.getCoordinates().mergeToEnd(right.getCoordinates());
        return new BinaryExpr(sourceCode, coordinates, left, op, right);
    }

    protected IndexExpr buildIndexExpr(Expr expr, Expr index) {
        final Coordinates coordinates = expr.getCoordinates().mergeToEnd(currentCoordinates());
        return new IndexExpr(sourceCode, coordinates, expr, index);
    }

    protected StringLiteralExpr buildStringLiteral(Token start, String value) {
        return StringLiteralExpr.regularStringLiteral(sourceCode, coordinates(start).mergeToEnd(currentCoordinates()), value);
    }

    protected StringLiteralExpr buildRawStringLiteral(Token start, String value) {
        return StringLiteralExpr.rawStringLiteral(sourceCode, coordinates(start).mergeToEnd(currentCoordinates()), value);
    }

    protected NumberLiteralExpr buildNumberLiteral() {
        // The untrimmed image is parsed as a BigDecimal, which keeps its written scale, e.g. 1.50
        // stays scale 2 and is not equal by equals to 1.5.
        return new NumberLiteralExpr(sourceCode, currentCoordinates(), new BigDecimal(image()));
    }

    protected BooleanLiteralExpr buildBooleanLiteral() {
        // parseBoolean yields true only for "true", ignoring case; any other image gives false.
        return new BooleanLiteralExpr(sourceCode, currentCoordinates(), Boolean.parseBoolean(image()));
    }

    protected NullLiteralExpr buildNullLiteral() {
        return new NullLiteralExpr(sourceCode, currentCoordinates());
    }

    /**
     * Public entry point. Parser and lexer errors leave here as QuabevelScriptException, while
     * errors already recorded as bad nodes stay inside the returned Script.
     */
    public Script parseScript() {
        try {
            return Program();
        } catch (final ParseException | TokenMgrException e) {
            // Both caught types come back from convertParsingException as QuabevelScriptException,
            // which throwLangErr throws without a throws clause, so the cast holds.
            throw (RuntimeException) convertParsingException(e);
        }
    }

    /**
     * Enforces declaration order. A script meta may appear only while no imports and no code
     * declarations have been seen, and only once. An import may appear only before code
     * declarations. Comment-only default blocks count toward neither rule, and node kinds other
     * than these three are ignored.
     */
    protected void processDecl(final List<AbstractScriptMeta<?>> scriptMetas,
                               final List<AbstractImport> imports,
                               final List<Decl> decls,
                               final Node declNode) {
        if (declNode instanceof AbstractScriptMeta<?> scriptMeta) {
            if (hasCodeDecls(decls) || !imports.isEmpty()) {
                throw QuabevelScriptException.unexpectedScriptMetaDeclaration(errorPositionFactory.forSourceCode(sourceCode, scriptMeta.getCoordinates().begin()));
            }
            if (!scriptMetas.isEmpty()) {
                throw QuabevelScriptException.multipleScriptMetaDeclarations(errorPositionFactory.forSourceCode(sourceCode, scriptMeta.getCoordinates().begin()));
            }
            scriptMetas.add(scriptMeta);
        } else if (declNode instanceof AbstractImport imp) {
            if (hasCodeDecls(decls)) {
                throw QuabevelScriptException.unexpectedImportDeclaration(errorPositionFactory.forSourceCode(sourceCode, imp.getCoordinates().begin()));
            }
            imports.add(imp);
        } else if (declNode instanceof Decl decl) {
            decls.add(decl);
        }
    }

    protected abstract Script Program() throws ParseException;
    protected abstract Token getToken(int index);
    protected abstract Token getNextToken();
    protected abstract void setState(int state);

    @Nullable
    protected static Token firstSpecialToken(final Token token) {
        // Follows the specialToken links back to the earliest special token in front of this
        // token. Returns null when there is none.
        Token first = token.specialToken;
        while (first != null && first.specialToken != null) {
            first = first.specialToken;
        }
        return first;
    }

    private boolean hasCodeDecls(final List<Decl> decls) {
        // False for an empty list, and true as soon as one declaration is not a recorded
        // comment-only block.
        return !commentOnlyDecls.containsAll(decls);
    }

    /**
     * Returns true only if the walk reaches end itself while every token so far, end included, is
     * blank and of kind 79. The first token that fails the test ends the walk with false.
     */
    private static boolean isCommentOnly(final Token start, final Token end) {
        Token t = start;
        while (t.kind == 79
                && t.image.isBlank()) {
            if (t == end) {
                return true;
            }
            t = t.next;
        }
        return false;
    }

    private IdentifierExpr defaultCodeBlockType(final Coordinates coordinates) {
        return new IdentifierExpr(sourceCode, coordinates, defaultCodeBlockType);
    }

    private IdentifierExpr anonymousCodeBlockName(final Coordinates coordinates) {
        // The name is a dollar sign, the source URI and the counter, e.g. the third anonymous
        // block becomes $<uri>_3. Including the URI keeps names apart across scripts.
        String name = "$%s_%d".formatted(sourceCode.uri(), ++anonymousCodeBlockIndex);
        return new IdentifierExpr(sourceCode, coordinates, name);
    }

    protected Coordinates currentCoordinates() {
        return coordinates(token());
    }

    /**
     * Every end-of-input token gets the same fixed span, wherever the input actually ended.
     */
    protected Coordinates coordinates(Token token) {
        // kind 0 is end of input
        if (token.kind == 0) {
            return new Coordinates(1, 1, 1, 1);
        }
        return new Coordinates(token.beginLine, token.beginColumn, token.endLine, token.endColumn);
    }

    protected String image() {
        return token().image;
    }

    protected Token token() {
        return getToken(0);
    }

    protected abstract ParseException generateParseException();

    /**
     * Raised as a ParseException so the grammar's usual error path, and later
     * convertParsingException, handle it like any syntax error.
     */
    protected void trailingCommaErr() throws ParseException {
        throwErr("Trailing comma is not allowed");
    }

    /**
     * Only the message is replaced. The current token, expected sequences and token images are
     * copied from the generated exception, so the error position and expected-token data still
     * match the real parser state.
     */
    protected void throwErr(String message) throws ParseException {
        final ParseException generated = generateParseException();
        final ParseException result = new ParseException(message);
        result.currentToken = generated.currentToken;
        result.expectedTokenSequences = generated.expectedTokenSequences;
        result.tokenImage = generated.tokenImage;
        throw result;
    }

    /**
     * Lets grammar actions raise a language error as a plain statement.
     */
    protected void throwLangErr(QuabevelScriptException e) {
        throw e;
    }

    protected ErrorPosition currentPosition() {
        return errorPositionFactory.forSourceCode(sourceCode, currentCoordinates().begin());
    }

    protected ErrorPosition position(Coordinates coordinates) {
        return errorPositionFactory.forSourceCode(sourceCode, coordinates.begin());
    }

    protected Token skipToNextDecl() {
        // Switches the lexer back to state 0 before scanning, so the skipped tokens are read in
        // that state, whatever state the failed declaration left it in.
        setState(0);
        Token lastNonBlank = null;
        Token curr = token();
        // Stops at the first of three points: the current token ends a declaration, the next token
        // starts one or is end of input, or end of input is reached. In the second case the last
        // non-blank token is returned, so the bad node's span does not end on trailing whitespace.
        do {
            if (!curr.image.isBlank()) {
                lastNonBlank = curr;
            }
            if (CURR_DECL_END_KINDS.contains(curr.kind)) {
                return curr; // current token ends a declaration
            }
            Token next = getToken(1);
            if (next != null && (next.kind == 0
                    || NEXT_DECL_START_KINDS.contains(next.kind))) {
                return lastNonBlank != null ? lastNonBlank : curr;
            }
            curr = getNextToken();
        } while (curr.kind != 0);
        return curr; // EOF
    }

    /**
     * A ParseException is reported at currentToken.next, the first token not consumed, falling
     * back to currentToken when next is null. A TokenMgrException carries no position. Both become
     * QuabevelScriptException; other exceptions pass through unchanged. The unchecked cast lets
     * each caller treat the result as whatever type it needs.
     */
    private <E extends Exception> E convertParsingException(final Exception e) {
        Exception ex;
        if (e instanceof ParseException parseException) {
            // Falls back to currentToken only when nothing follows it.
            final Token errToken = parseException.currentToken.next != null
                    ? parseException.currentToken.next
                    : parseException.currentToken;
            // The original ParseException is kept as the cause, and its message gets the prefix
            // "Parsing error: ".
            ex = new QuabevelScriptException(
                    "Parsing error: " + parseException.getMessage(),
                    parseException,
                    errorPositionFactory.forSourceCode(sourceCode, new Position(errToken.beginLine, errToken.beginColumn)));
        } else if (e instanceof TokenMgrException tokenMgrException) {
            // No source position is attached here, because the lexer exception supplies no token.
            ex = new QuabevelScriptException("Error: " + tokenMgrException.getMessage(), tokenMgrException);
        } else {
            ex = e;
        }
        //noinspection unchecked
        return (E) ex;
    }
}
