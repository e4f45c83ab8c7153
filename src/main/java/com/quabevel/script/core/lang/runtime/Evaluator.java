/*
 * Interprets the expression tree directly and renders block bodies to SQL text. render builds a
 * variable map from the caller's arguments and the block's constants, then walks the body parts,
 * appending text and evaluating embedded expressions. Calls to other blocks re-enter render
 * recursively. Values are BigDecimal numbers, Strings, Booleans, null, Lists and Maps, and the
 * arithmetic and comparison helpers accept only these.
 */
package com.quabevel.script.core.lang.runtime;

import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.body.BodyExpr;
import com.quabevel.script.core.lang.ast.body.BodyForLoop;
import com.quabevel.script.core.lang.ast.body.BodyIf;
import com.quabevel.script.core.lang.ast.body.BodyParameter;
import com.quabevel.script.core.lang.ast.body.BodyPart;
import com.quabevel.script.core.lang.ast.body.BodySqlStatement;
import com.quabevel.script.core.lang.ast.body.BodyText;
import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.CodeBlockBody;
import com.quabevel.script.core.lang.ast.declaration.ConstBlock;
import com.quabevel.script.core.lang.ast.expression.ArgumentExpr;
import com.quabevel.script.core.lang.ast.expression.BinaryExpr;
import com.quabevel.script.core.lang.ast.expression.BooleanLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.CallCodeBlockExpr;
import com.quabevel.script.core.lang.ast.expression.Expr;
import com.quabevel.script.core.lang.ast.expression.IdentifierExpr;
import com.quabevel.script.core.lang.ast.expression.IndexExpr;
import com.quabevel.script.core.lang.ast.expression.KeywordExpr;
import com.quabevel.script.core.lang.ast.expression.ListLiteral;
import com.quabevel.script.core.lang.ast.expression.MapLiteral;
import com.quabevel.script.core.lang.ast.expression.NullLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.NumberLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.QualidentExpr;
import com.quabevel.script.core.lang.ast.expression.StringLiteralExpr;
import com.quabevel.script.core.lang.ast.expression.UnaryExpr;
import com.quabevel.script.core.lang.ast.statement.AssignStmt;
import com.quabevel.script.core.lang.symbol.Symbol;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Evaluates expressions (run conditions, meta values, embedded {{ }} expressions) and renders the text of code
 * blocks. Names resolve to variables (block arguments, loop values), then to constants in scope; the qualifier
 * "runtime" names what is known about the run, e.g. runtime.platform.
 */
public class Evaluator {
    private static final String RUNTIME = "runtime";

    private final LanguageEnvironment environment;

    public Evaluator(LanguageEnvironment environment) {
        this.environment = environment;
    }

    /**
     * Evaluates with no variables, so bare names resolve only through the scope; Symbol.isRunnable
     * uses this for run conditions.
     */
    public Object evaluate(Expr expr, Scope scope) {
        return evaluate(expr, scope, Map.of());
    }

    /** The SQL text of a block with its parameters bound to the given arguments. */
    public String render(CodeBlock block, Map<String, Object> arguments) {
        // A fresh map for each call, so a nested call's variables never leak into its caller's
        // render.
        Map<String, Object> vars = new HashMap<>();
        block.getParameters().forEach(p -> {
            // containsKey rather than a null check, so an argument explicitly given as null is
            // accepted; arguments that match no parameter are never copied.
            if (!arguments.containsKey(p.getValue())) {
                throw new QuabevelScriptException("Block '%s' needs a value for parameter '%s'"
                        .formatted(block.name(), p.getValue()), environment.errorPositionFactory.forNode(p));
            }
            // Example: an Integer 3 becomes BigDecimal 3, and a Double 0.1 becomes BigDecimal 0.1
            // through its string form. BigDecimals and non-numbers pass through unchanged.
            Object value = arguments.get(p.getValue());
            // numbers from callers (JSON) compute like the script's own decimals
            vars.put(p.getValue(), value instanceof Number n && !(value instanceof BigDecimal) ? new BigDecimal(n.toString()) : value);
        });
        // Constants are evaluated in statement order after the parameters, so a constant can use
        // parameters and earlier constants, and one that shares a parameter's name replaces it.
        if (block.getConstBlock() != null) {
            for (AssignStmt a : block.getConstBlock().getAssignStmts()) {
                vars.put(a.getName().getValue(), evaluate(a.getValue(), block.getScope(), vars));
            }
        }
        StringBuilder out = new StringBuilder();
        if (block.getBody() != null) {
            render(block.getBody(), block.getScope(), vars, out);
        }
        // The assembled text goes through the environment's query processor before it is returned,
        // and call() wraps this processed result.
        return environment.queryProcessor.processQueryForExecuting().apply(out.toString());
    }

    /**
     * Everything except null and Boolean.FALSE counts as true, so 0, the empty string and an empty
     * list are all true.
     */
    public static boolean isTrue(@Nullable Object value) {
        return value != null && !Boolean.FALSE.equals(value);
    }

    /**
     * Appends each part in order to the shared builder; loops and if-branches recurse into their
     * nested bodies with the same builder.
     */
    private void render(CodeBlockBody body, Scope scope, Map<String, Object> vars, StringBuilder out) {
        for (BodyPart part : body.getParts()) {
            switch (part) {
                case BodyText t -> out.append(t.getText());
                case BodySqlStatement s -> out.append(s.rawText());
                // A $parameter is copied as written, prefix included, rather than replaced by a
                // value from vars.
                case BodyParameter p -> out.append(p.getExpr().getParameter());
                // Results go through text(), so null renders as the word null and decimals use
                // plain notation.
                case BodyExpr e -> out.append(text(evaluate(e.getExpr(), scope, vars)));
                case BodyForLoop loop -> renderLoop(loop, scope, vars, out);
                // Branches are tried in order. An If branch is taken when its condition is true,
                // and any other branch kind is taken unconditionally, so at most the first match
                // renders and later conditions are never evaluated.
                case BodyIf bodyIf -> bodyIf.getBranches().stream()
                        .filter(b -> !(b instanceof BodyIf.Branch.If c) || isTrue(evaluate(c.getCondition(), scope, vars)))
                        .findFirst()
                        .ifPresent(b -> render(b.getBody(), scope, vars, out));
                default -> throw new QuabevelScriptException("Unsupported body part", environment.errorPositionFactory.forNode(part));
            }
        }
    }

    /**
     * Renders the body once per element and puts the separator between renders. Example: for [a,
     * b, c] with separator ", " it emits body(a), ", ", body(b), ", ", body(c).
     */
    private void renderLoop(BodyForLoop loop, Scope scope, Map<String, Object> vars, StringBuilder out) {
        Object collection = evaluate(loop.getCollection(), scope, vars);
        // Anything but a List, including a Map or null, is rejected at the collection expression's
        // position.
        if (!(collection instanceof List<?> items)) {
            throw new QuabevelScriptException("#+for needs a list", environment.errorPositionFactory.forNode(loop.getCollection()));
        }
        String separator = loop.getSeparator() == null ? "" : text(evaluate(loop.getSeparator(), scope, vars));
        for (int i = 0; i < items.size(); i++) {
            // Each iteration copies vars, so the loop value and index shadow outer names only
            // inside the body.
            Map<String, Object> inner = new HashMap<>(vars);
            inner.put(loop.getValue().getValue(), items.get(i));
            if (loop.getIndex() != null) {
                // The index is zero-based and a BigDecimal, so the arithmetic and comparison
                // helpers accept it.
                inner.put(loop.getIndex().getValue(), BigDecimal.valueOf(i));
            }
            if (i > 0) {
                out.append(separator);
            }
            render(loop.getBody(), scope, inner, out);
        }
    }

    private Object evaluate(Expr expr, Scope scope, Map<String, Object> vars) {
        return switch (expr) {
            case StringLiteralExpr s -> s.getValue();
            case NumberLiteralExpr n -> n.getValue();
            case BooleanLiteralExpr b -> b.isValue();
            case NullLiteralExpr ignored -> null;
            case KeywordExpr k -> k.getValue();
            // Elements are evaluated eagerly, left to right; a map literal keeps insertion order,
            // and a repeated key keeps its last value.
            case ListLiteral l -> {
                List<Object> list = new ArrayList<>();
                l.getElements().forEach(e -> list.add(evaluate(e, scope, vars)));
                yield list;
            }
            case MapLiteral m -> {
                Map<Object, Object> map = new LinkedHashMap<>();
                m.getPairs().forEach(kv -> map.put(evaluate(kv.getKey(), scope, vars), evaluate(kv.getValue(), scope, vars)));
                yield map;
            }
            case IdentifierExpr id -> name(null, id.getValue(), id, scope, vars);
            case QualidentExpr q -> name(q.getQualifier() == null ? null : q.getQualifier().getValue(),
                    q.getName().getValue(), q, scope, vars);
            case UnaryExpr u -> switch (u.getOp()) {
                case NOT -> !isTrue(evaluate(u.getExpr(), scope, vars));
                // MINUS needs a BigDecimal, e.g. x bound to 5 gives -5.
                case MINUS -> number(evaluate(u.getExpr(), scope, vars), u).negate();
            };
            case BinaryExpr b -> binary(b, scope, vars);
            case IndexExpr i -> index(evaluate(i.getExpr(), scope, vars), evaluate(i.getIndex(), scope, vars), i);
            case CallCodeBlockExpr call -> call(call, scope, vars);
            default -> throw new QuabevelScriptException("Expression cannot be evaluated", environment.errorPositionFactory.forNode(expr));
        };
    }

    /**
     * Resolution order is runtime.platform first, then unqualified variables, then the scope; a
     * qualified name never reads vars.
     */
    @Nullable
    private Object name(@Nullable String qualifier, String name, Node at, Scope scope, Map<String, Object> vars) {
        if (RUNTIME.equals(qualifier) && "platform".equals(name)) {
            // An absent platform id yields null, which isTrue treats as false.
            return environment.platformService.platformId().orElse(null);
        }
        if (qualifier == null && vars.containsKey(name)) {
            return vars.get(name);
        }
        Symbol symbol = scope.lookup(qualifier, name).orElseThrow(() -> QuabevelScriptException.undefinedReference(
                qualifier == null ? name : qualifier + "." + name, environment.errorPositionFactory.forNode(at)));
        // Only constants resolve to values. The matching statement is evaluated anew on every
        // reference, in the const block's own scope and with no variables, so block parameters are
        // invisible to it.
        if (symbol.node() instanceof ConstBlock constBlock) {
            AssignStmt assign = constBlock.getAssignStmts().stream()
                    .filter(a -> a.getName().getValue().equals(name)).findFirst().orElseThrow();
            return evaluate(assign.getValue(), constBlock.getScope(), Map.of());
        }
        // Reached for block symbols and for library symbols, whose node is null.
        throw new QuabevelScriptException("'%s' is not a value".formatted(name), environment.errorPositionFactory.forNode(at));
    }

    /** A call of a code block gives its text in parentheses, to be used as a subquery. */
    private Object call(CallCodeBlockExpr call, Scope scope, Map<String, Object> vars) {
        QualidentExpr q = call.getQualident();
        String qualifier = q.getQualifier() == null ? null : q.getQualifier().getValue();
        Symbol symbol = scope.lookup(qualifier, q.getName().getValue()).orElseThrow(() -> QuabevelScriptException.undefinedReference(
                qualifier == null ? q.getName().getValue() : qualifier + "." + q.getName().getValue(),
                environment.errorPositionFactory.forNode(q)));
        if (!(symbol.node() instanceof CodeBlock callee)) {
            throw new QuabevelScriptException("'%s' cannot be called here".formatted(symbol.name()), environment.errorPositionFactory.forNode(q));
        }
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentExpr> args = call.getArguments();
        for (int i = 0; i < args.size(); i++) {
            ArgumentExpr arg = args.get(i);
            // Named arguments bind by name and positional ones by index. Example: with parameters
            // x and y, a first positional argument binds x, a named y binds y, and a positional
            // argument at index 2 finds no parameter and fails.
            String parameter = arg.isNamed() ? arg.getName().getValue()
                    : i < callee.getParameters().size() ? callee.getParameters().get(i).getValue() : null;
            if (parameter == null) {
                throw new QuabevelScriptException("Too many arguments", environment.errorPositionFactory.forNode(arg));
            }
            // Evaluated in the caller's scope and variables; a repeated parameter name keeps the
            // last value.
            arguments.put(parameter, evaluate(arg.getValue(), scope, vars));
        }
        // The callee's processed text is stripped and parenthesised, e.g. "  SELECT 1\n" becomes
        // "(SELECT 1)".
        return "(" + render(callee, arguments).strip() + ")";
    }

    /**
     * AND and OR are handled first so that the right operand is evaluated only when needed; they
     * return Booleans, not the operand values.
     */
    private Object binary(BinaryExpr b, Scope scope, Map<String, Object> vars) {
        Object left = evaluate(b.getLeft(), scope, vars);
        switch (b.getOp().getOp()) {
            case AND:
                return isTrue(left) && isTrue(evaluate(b.getRight(), scope, vars));
            case OR:
                return isTrue(left) || isTrue(evaluate(b.getRight(), scope, vars));
            default:
                break;
        }
        Object right = evaluate(b.getRight(), scope, vars);
        return switch (b.getOp().getOp()) {
            case EQ -> same(left, right);
            case NE -> !same(left, right);
            case LT -> compare(left, right, b) < 0;
            case LE -> compare(left, right, b) <= 0;
            case GT -> compare(left, right, b) > 0;
            case GE -> compare(left, right, b) >= 0;
            // Concatenates when either side is a String, e.g. "n=" and 2 give "n=2"; otherwise
            // both sides must be numbers.
            case ADD -> left instanceof String || right instanceof String
                    ? text(left) + text(right) : number(left, b).add(number(right, b));
            case SUB -> number(left, b).subtract(number(right, b));
            case MUL -> number(left, b).multiply(number(right, b));
            // Rounds to 16 significant digits, so 1 / 3 gives 0.3333333333333333 instead of
            // throwing on a non-terminating result; division by zero still throws.
            case DIV -> number(left, b).divide(number(right, b), MathContext.DECIMAL64);
            case MOD -> number(left, b).remainder(number(right, b));
            default -> throw new IllegalStateException();
        };
    }

    /**
     * Numbers compare by value and ignore scale, so 2 equals 2.00; other values use equals, so a
     * String never equals a number.
     */
    private static boolean same(@Nullable Object a, @Nullable Object b) {
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
            return x.compareTo(y) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * Two Strings compare lexicographically; any other pair must be two numbers, so a String
     * compared with a number fails.
     */
    private int compare(@Nullable Object a, @Nullable Object b, Node at) {
        if (a instanceof String x && b instanceof String y) {
            return x.compareTo(y);
        }
        return number(a, at).compareTo(number(b, at));
    }

    /**
     * Only BigDecimal is accepted, so an Integer or a Boolean fails here.
     */
    private BigDecimal number(@Nullable Object value, Node at) {
        if (value instanceof BigDecimal n) {
            return n;
        }
        throw new QuabevelScriptException("A number is expected", environment.errorPositionFactory.forNode(at));
    }

    @Nullable
    private Object index(@Nullable Object value, @Nullable Object index, Node at) {
        // The index must be a whole number: intValueExact throws on 1.5, and List.get throws for a
        // position out of range.
        if (value instanceof List<?> list && index instanceof BigDecimal i) {
            return list.get(i.intValueExact());
        }
        // A missing key gives null. BigDecimal keys match only at equal scale, so index 1.0 does
        // not find key 1.
        if (value instanceof Map<?, ?> map) {
            return map.get(index);
        }
        throw new QuabevelScriptException("Only lists and maps can be indexed", environment.errorPositionFactory.forNode(at));
    }

    /**
     * Plain notation avoids exponents, e.g. 1E+3 renders as 1000; other values use String.valueOf,
     * so null becomes "null".
     */
    private static String text(@Nullable Object value) {
        return value instanceof BigDecimal n ? n.toPlainString() : String.valueOf(value);
    }
}
