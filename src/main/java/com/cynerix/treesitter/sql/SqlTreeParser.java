/*
 * Turns a character range of SQL text into a CslNode tree without ever failing: the constructor
 * lexes the range once, and every parse method reads that token list through the shared cursor
 * pos, which only moves forward. Parsing is recursive descent from parseStatements through queries
 * and clauses, then down a precedence ladder of expression levels to primaries and their postfix
 * forms. Each method collects children in a Kids buffer and calls build, which spans the node from
 * its first child to its last. Bad input is marked by wrapping nodes in ERROR afterwards, or by
 * skipError consuming tokens up to a stop point.
 */
package com.cynerix.treesitter.sql;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SourceLines;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.sql.SqlLexer.Kind;
import com.cynerix.treesitter.sql.SqlLexer.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Hand-written SQL parser for the four dialects, standing in for the tree-sitter SQL grammars (no grammar generator
 * can run here). It builds the node names the completion, hover and lint code reads (A5 contract §4): keywords are
 * named nodes {@code kw_<word>}, punctuation and operators are anonymous nodes typed by their text, and input it can't
 * fit becomes {@code ERROR} nodes. Only SELECT/WITH queries are parsed in full; any other statement (and a macro
 * fragment) is kept as a token run that never fails.
 */
public final class SqlTreeParser
{
    /**
     * Words that can't be a bare name or alias: atIdentifierStart, parseAlias and
     * canStartExpression all consult isReserved, which adds qualify and minus only for the
     * dialects that have those clauses. A reserved word reaching a name position is taken as a
     * keyword or ends up inside an ERROR.
     */
    private static final Set<String> RESERVED = Set.of(
        "all", "and", "any", "as", "asc", "between", "by", "case", "cross", "desc", "distinct", "else", "end", "escape",
        "except", "exists", "false", "fetch", "for", "from", "full", "group", "having", "ilike", "in", "inner",
        "intersect", "interval", "into", "is", "join", "lateral", "left", "like", "limit", "natural", "not", "null",
        "offset", "on", "or", "order", "outer", "over", "pivot", "regexp", "returning", "right", "rlike", "sample",
        "select", "set", "similar", "tablesample", "then", "true", "union", "unpivot", "using", "values", "when",
        "where", "window", "with", "within");
    // Reserved words that still start an expression.
    private static final Set<String> EXPRESSION_WORDS = Set.of(
        "case", "not", "exists", "null", "true", "false", "interval");
    // Reserved words that are also function names, when a parenthesis follows.
    private static final Set<String> FUNCTION_WORDS = Set.of("left", "right", "any", "all", "offset");
    /**
     * Words at which atClauseEnd holds, so the skipError in parseClauses wraps stray tokens only
     * up to the next of these, and a BigQuery trailing comma is accepted right before one. The set
     * holds qualify and minus for every dialect, plus the join and CASE words, so a skipped run
     * also stops before those.
     */
    private static final Set<String> CLAUSE_WORDS = Set.of(
        "from", "where", "group", "having", "qualify", "window", "order", "limit", "offset", "fetch", "union",
        "intersect", "except", "minus", "on", "using", "join", "inner", "left", "right", "full", "cross", "natural",
        "when", "then", "else", "end");
    /**
     * Operators of the comparison level; parseComparison applies them left to right and parses
     * each right operand with parseOther, so "a = b = c" builds ((a = b) = c) and "a + 1 > b"
     * compares the sum.
     */
    private static final Set<String> COMPARISON = Set.of(
        "=", "==", "<>", "!=", "<", ">", "<=", ">=", "~", "~*", "!~", "!~*", "@>", "<@", "&&");
    /**
     * Bitwise, shift and JSON arrow operators sit one level tighter than comparisons and looser
     * than + and -: "j -> k = 1" groups as ((j -> k) = 1), while "a + b & c" groups as ((a + b) &
     * c).
     */
    private static final Set<String> OTHER_OPERATORS = Set.of("&", "|", "^", "<<", ">>", "->", "->>", "#>", "#>>", "#");
    private static final Set<String> LIKE_WORDS = Set.of("like", "ilike", "rlike", "regexp", "similar");
    /**
     * Words parseType absorbs after the type name, in any order, so "double precision" and
     * "timestamp with time zone" each yield one type node.
     */
    private static final Set<String> TYPE_WORDS = Set.of("varying", "precision", "with", "without", "time", "zone", "local");
    /**
     * These form a typed_literal only when a string token comes right after them, as in TIMESTAMP
     * followed by a quoted value; otherwise they stay ordinary names.
     */
    private static final Set<String> TYPED_LITERAL_WORDS = Set.of(
        "date", "time", "timestamp", "datetime", "timestamptz", "numeric", "bignumeric", "decimal", "json", "range");
    /**
     * Any run of these after the interval value is taken as keywords, so "interval '1-2' year to
     * month" ends with three keyword nodes.
     */
    private static final Set<String> INTERVAL_UNITS = Set.of(
        "year", "years", "quarter", "month", "months", "week", "day", "days", "hour", "hours", "minute", "minutes",
        "second", "seconds", "millisecond", "milliseconds", "microsecond", "microseconds", "to");
    /**
     * Inside a window specification after PARTITION BY and ORDER BY, each of these becomes a
     * keyword of window_frame and anything else that can start an expression becomes an additive
     * expression: "rows between 2 preceding and current row" gives six keywords and the number 2.
     * BETWEEN is reserved, but this check comes first.
     */
    private static final Set<String> FRAME_WORDS = Set.of(
        "rows", "range", "groups", "between", "unbounded", "preceding", "following", "current", "row", "and",
        "exclude", "no", "others", "ties", "group");
    /**
     * parseLimit takes any of these as keywords and one additive value after each keyword, so
     * "limit 10 offset 5" and "fetch first 10 rows only" both parse as a flat limit_clause.
     */
    private static final Set<String> LIMIT_WORDS = Set.of(
        "limit", "offset", "fetch", "first", "next", "rows", "row", "only", "percent", "all");
    /**
     * Method and seed words of SAMPLE/TABLESAMPLE, taken as keywords by parseSample between its
     * parenthesized arguments.
     */
    private static final Set<String> SAMPLE_WORDS = Set.of(
        "bernoulli", "system", "block", "row", "repeatable", "seed");
    /**
     * In a statement kept as tokens, a word in this set becomes a kw_ node and any other word
     * starts an object_identifier, so "insert into t values" yields two keywords, a name and a
     * keyword.
     */
    private static final Set<String> STATEMENT_WORDS = Set.of(
        "insert", "into", "values", "update", "set", "delete", "from", "where", "create", "or", "replace", "table",
        "view", "materialized", "temporary", "temp", "transient", "secure", "external", "if", "not", "exists", "drop",
        "alter", "add", "column", "rename", "to", "truncate", "merge", "using", "when", "matched", "then", "else",
        "and", "is", "null", "default", "primary", "key", "unique", "references", "foreign", "constraint", "grant",
        "revoke", "on", "begin", "commit", "rollback", "transaction", "call", "declare", "return", "returns",
        "language", "execute", "immediate", "procedure", "function", "as", "by", "order", "group", "partition",
        "cluster", "comment", "copy", "unload", "options", "end", "loop", "while", "for", "do", "let", "show",
        "describe", "use", "schema", "database", "warehouse", "role", "in", "like", "cascade", "restrict", "with",
        "select", "distinct", "all", "union", "conflict", "nothing", "returning", "case", "true", "false");

    /**
     * Whole source text, used to inspect the whitespace between tokens in atLineStartInjection and
     * standsAlone.
     */
    private final String src;
    private final SqlDialect dialect;
    /**
     * Built over the whole of src and handed to the lexer and to every node created here, so
     * offsets stay positions in src even when only a sub-range is tokenized.
     */
    private final SourceLines lines;
    private final List<Token> tokens;
    /**
     * Index of the current token. It only moves forward, through leaf, take and identifier, so
     * children always come out in source order and nothing is parsed twice.
     */
    private int pos;

    private SqlTreeParser(String src, int startChar, int endChar, SqlDialect dialect)
    {
        this.src = src;
        this.dialect = dialect;
        this.lines = new SourceLines(src);
        this.tokens = SqlLexer.tokenize(src, startChar, endChar, dialect, lines);
    }

    /**
     * Root {@code source_file} spanning src[startChar, endChar), node offsets absolute to src, parents set.
     */
    public static CslNode parse(String src, int startChar, int endChar, SqlDialect dialect)
    {
        // The root spans the requested range even when the range holds no tokens; parseStatements
        // runs until the EOF token, so every token of the range ends up somewhere under the root.
        SqlTreeParser parser = new SqlTreeParser(src, startChar, endChar, dialect);
        CslNode root = new CslNode("source_file", startChar, endChar, parser.lines);
        parser.parseStatements(root);
        return root;
    }

    private void parseStatements(CslNode root)
    {
        // Each branch consumes at least one token: ";" and lone injections directly, a query its
        // leading keyword or parenthesis, and a generic statement at least the current token,
        // since it is neither ";" nor the end here. So the loop always ends.
        while(!atEof()) {
            if(atOp(";")) {
                root.addChild(take());
            } else if(peek().kind() == Kind.INJECT && standsAlone(pos)) {
                // A lone injection is added to the root by itself; one that continues on its line
                // falls to the branches below, normally parseGenericStatement.
                root.addChild(take());
            } else if(isQueryStart(pos)) {
                Kids query = new Kids();
                parseQueryInto(query);
                root.addChild(query.build("query_statement"));
                // Tokens left after a complete query, such as a FROM that comes after WHERE, are
                // wrapped in one ERROR sibling up to the next ";". An injection at a line start is
                // left for the next round, where it may stand as its own statement.
                if(!atEof() && !atOp(";") && !atLineStartInjection()) {
                    root.addChild(skipError(() -> atOp(";")));
                }
            } else {
                root.addChild(parseGenericStatement());
            }
        }
    }

    // ---- queries

    private boolean isQueryStart(int at)
    {
        // WITH counts as a query start only before RECURSIVE or before a name followed by AS or
        // "(", as in "with x as (". An opening parenthesis recurses, so "((select" is a query
        // start too. The lookahead indexes are clamped to the last token.
        Token t = tokens.get(at);
        if(t.isWord("select")) {
            return true;
        }
        if(t.isWord("with")) {
            Token next = tokens.get(Math.min(at + 1, tokens.size() - 1));
            Token after = tokens.get(Math.min(at + 2, tokens.size() - 1));
            return next.isWord("recursive")
                || (next.kind() == Kind.WORD || next.kind() == Kind.QUOTED) && (after.isWord("as") || after.isOp("("));
        }
        return t.isOp("(") && isQueryStart(at + 1);
    }

    /**
     * Adds a select_expr (or a parenthesized query) and an optional set_operation to a query container.
     */
    private void parseQueryInto(Kids query)
    {
        // Set operations nest to the right: "a union b except c" gives select_expr a, then a
        // set_operation holding kw_union and a query_statement, which itself holds b and a
        // set_operation for c. ORDER BY and LIMIT are read by parseClauses of the last select, so
        // they attach to its select_expr.
        query.add(atOp("(") ? parseSubquery() : parseSelectExpr());
        if(atSetOperator()) {
            Kids operation = new Kids().add(kw());
            if(atWord("all") || atWord("distinct")) {
                operation.add(kw());
            }
            if(isQueryStart(pos)) {
                Kids right = new Kids();
                parseQueryInto(right);
                operation.add(right.build("query_statement"));
            } else {
                // With no query after the operator, its last keyword (UNION, or the ALL/DISTINCT
                // after it) becomes the ERROR.
                operation.errorAfterLast();
            }
            query.add(operation.build("set_operation"));
        }
    }

    private boolean atSetOperator()
    {
        // MINUS counts as a set operator only in Snowflake and Redshift; elsewhere it is not
        // reserved and reads as an ordinary name.
        return atWord("union") || atWord("intersect") || atWord("except")
            || atWord("minus") && hasMinus();
    }

    private CslNode parseSubquery()
    {
        // Used in FROM, in expressions and for parenthesized set operands. The "(" is the first
        // child, which expectClose finds and wraps in ERROR when no ")" follows.
        Kids k = new Kids().add(take());
        parseQueryInto(k);
        expectClose(k);
        return k.build("subquery_expression");
    }

    private CslNode parseSelectExpr()
    {
        Kids k = new Kids();
        boolean withClause = atWord("with");
        if(withClause) {
            k.add(parseWith());
        }
        // Apart from the data-changing statements handled below, any other token here marks the
        // end of the WITH clause as ERROR, and the select_expr ends without a select list or
        // clauses.
        if(!atWord("select")) {
            if(withClause && (atWord("insert") || atWord("update") || atWord("delete") || atWord("merge"))) {
                // A data-changing statement after WITH is kept as tokens.
                parseTokensInto(k);
            } else {
                k.errorAfterLast();
            }
            return k.build("select_expr");
        }
        k.add(kw());
        if(atWord("distinct") || atWord("all")) {
            k.add(kw());
            // DISTINCT ON is read only for Postgres and only when "(" follows ON, giving
            // distinct_on with its expression list; otherwise ON is left for what comes next.
            if(k.last().isType("kw_distinct") && dialect == SqlDialect.POSTGRES && atWord("on") && peekIsOp(1, "(")) {
                Kids on = new Kids().add(kw()).add(take());
                parseExpressionList(on);
                expectClose(on);
                k.add(on.build("distinct_on"));
            }
        }
        // TOP needs a number right after it and applies only to Snowflake and Redshift; "select
        // top 10 a" gives kw_top and a number_literal before the list.
        if(atWord("top") && peek(1).kind() == Kind.NUMBER
            && (dialect == SqlDialect.SNOWFLAKE || dialect == SqlDialect.REDSHIFT)) {
            k.add(kw()).add(take());
        }
        // BigQuery "select as struct" and "select as value" take both words as keywords.
        if(dialect == SqlDialect.BIGQUERY && atWord("as") && (peek(1).isWord("struct") || peek(1).isWord("value"))) {
            k.add(kw()).add(kw());
        }
        CslNode selectList = parseSelectList();
        // No element can start here, as in "select from t": the kw_select leaf becomes an ERROR,
        // and the FROM clause is still parsed after it.
        if(selectList == null) {
            k.errorAfterLast();
        } else {
            k.add(selectList);
        }
        parseClauses(k);
        return k.build("select_expr");
    }

    /**
     * The clauses after the select list, each at most once and in SQL order; tokens that fit none of them up to the
     * next clause word become an ERROR.
     */
    private void parseClauses(Kids k)
    {
        // stage holds the number of the last clause taken, and each branch needs a lower stage, so
        // clauses are taken at most once and only in this order. For "select a where x from t",
        // the FROM fails the test after WHERE, parseClauses returns, and parseStatements wraps
        // "from t" in an ERROR.
        int stage = 0;
        while(true) {
            // Runs before every clause, so tokens that the select list or a clause left over
            // become ERROR children of select_expr. In "select a b c from t", b is the alias of a
            // and c alone is wrapped.
            if(!atClauseEnd() && !atLineStartInjection()) {
                k.add(skipError(() -> atClauseEnd() || atLineStartInjection()));
            }
            if(stage < 1 && atWord("from")) {
                stage = 1;
                k.add(parseFromClause());
            } else if(stage < 2 && atWord("where")) {
                stage = 2;
                k.add(parseClause("where_clause", 1));
            } else if(stage < 3 && atWord("group") && peek(1).isWord("by")) {
                stage = 3;
                k.add(parseGroupBy());
            } else if(stage < 4 && atWord("having")) {
                stage = 4;
                k.add(parseClause("having_clause", 1));
            } else if(stage < 5 && atWord("qualify") && hasQualify()) {
                stage = 5;
                k.add(parseClause("qualify_clause", 1));
            } else if(stage < 6 && atWord("window")) {
                stage = 6;
                k.add(parseWindowClause());
            } else if(stage < 7 && atWord("order") && peek(1).isWord("by")) {
                stage = 7;
                k.add(parseOrderBy());
            } else if(stage < 8 && (atWord("limit") || atWord("offset") || atWord("fetch"))) {
                stage = 8;
                k.add(parseLimit());
            } else {
                return;
            }
        }
    }

    private boolean hasQualify()
    {
        // QUALIFY is a clause and a reserved word only in BigQuery and Snowflake.
        return dialect == SqlDialect.BIGQUERY || dialect == SqlDialect.SNOWFLAKE;
    }

    private CslNode parseWith()
    {
        Kids k = new Kids().add(kw());
        if(atWord("recursive")) {
            k.add(kw());
        }
        // Each round reads one CTE; a comma continues and anything else ends the clause. A comma
        // with no name after it, as in "with a as (select 1), select 2", is wrapped in ERROR.
        while(true) {
            if(!atIdentifierStart()) {
                k.errorAfterLast();
                break;
            }
            Kids cte = new Kids().add(identifier());
            if(atOp("(")) {
                cte.add(parseColumnList());
            }
            if(!atWord("as")) {
                cte.errorAfterLast();
                k.add(cte.build("cte_entry"));
                break;
            }
            cte.add(kw());
            // NOT is taken here only when MATERIALIZED follows; the next step then takes
            // MATERIALIZED.
            if(atWord("not") && peek(1).isWord("materialized")) {
                cte.add(kw());
            }
            if(atWord("materialized")) {
                cte.add(kw());
            }
            // The body must be a parenthesized query; expectClose deals with a missing ")".
            if(atOp("(")) {
                cte.add(take());
                parseQueryInto(cte);
                expectClose(cte);
            } else {
                cte.errorAfterLast();
            }
            k.add(cte.build("cte_entry"));
            if(!atOp(",")) {
                break;
            }
            k.add(take());
        }
        return k.build("with_clause");
    }

    private CslNode parseSelectList()
    {
        Kids k = new Kids();
        while(true) {
            CslNode element = parseSelectElement();
            if(element == null) {
                // A list with no element returns null, so the caller marks the SELECT keyword. A
                // trailing comma is wrapped in ERROR, except in BigQuery right before a clause
                // word, where "select a, from t" is accepted.
                if(k.isEmpty()) {
                    return null;
                }
                if(!(dialect == SqlDialect.BIGQUERY && atClauseEnd())) {
                    k.errorAfterLast();
                }
                break;
            }
            k.add(element);
            if(!atOp(",")) {
                break;
            }
            k.add(take());
        }
        return k.build("select_list");
    }

    private CslNode parseSelectElement()
    {
        CslNode expression;
        if(atOp("*")) {
            expression = parseStar(new Kids());
        } else {
            expression = parseExpression();
        }
        if(expression == null) {
            return null;
        }
        // The alias is optional; Kids.add drops the null that parseAlias returns when there is
        // none.
        return new Kids().add(expression).add(parseAlias(false)).build("select_list_element");
    }

    /**
     * At "*": the asterisk with its prefix parts and the EXCEPT/EXCLUDE/REPLACE/RENAME modifiers.
     */
    private CslNode parseStar(Kids k)
    {
        k.add(take());
        // BigQuery EXCEPT needs "(" after it; Snowflake EXCLUDE may also name one column without
        // parentheses. Without parentheses the loop stops after one name, so "* exclude a" lists
        // one object and "* exclude (a, b)" two.
        if((atWord("except") && dialect == SqlDialect.BIGQUERY || atWord("exclude") && dialect == SqlDialect.SNOWFLAKE)
            && (peekIsOp(1, "(") || dialect == SqlDialect.SNOWFLAKE)) {
            Kids except = new Kids().add(kw());
            Kids objects = new Kids();
            boolean parenthesized = atOp("(");
            if(parenthesized) {
                except.add(take());
            }
            while(atIdentifierStart()) {
                objects.add(parseObjectIdentifier());
                if(!parenthesized || !atOp(",")) {
                    break;
                }
                objects.add(take());
            }
            // objects is left out when no name followed, leaving only the keyword and the
            // parentheses.
            except.add(objects.isEmpty() ? null : objects.build("objects"));
            if(parenthesized) {
                expectClose(except);
            }
            k.add(except.build("select_all_except"));
        }
        // REPLACE needs "(" in every dialect; Snowflake RENAME may also take one bare element.
        // Elements are parsed as select elements, so "replace (x + 1 as x)" keeps its alias, and
        // an empty position marks the last token ERROR.
        if(atWord("replace") && peekIsOp(1, "(") || atWord("rename") && dialect == SqlDialect.SNOWFLAKE) {
            Kids replace = new Kids().add(kw());
            boolean parenthesized = atOp("(");
            if(parenthesized) {
                replace.add(take());
            }
            while(true) {
                CslNode element = parseSelectElement();
                if(element == null) {
                    replace.errorAfterLast();
                    break;
                }
                replace.add(element);
                if(!parenthesized || !atOp(",")) {
                    break;
                }
                replace.add(take());
            }
            if(parenthesized) {
                expectClose(replace);
            }
            k.add(replace.build("select_all_replace"));
        }
        return k.build("asterisk_expression");
    }

    /**
     * An optional alias: "AS name" or a bare name that is no keyword; a table alias may list column names.
     */
    private CslNode parseAlias(boolean table)
    {
        // Without AS, a quoted name is always an alias. A word is one only when it is not
        // reserved, no "." follows, and, for a column alias, no "(" follows: "select a count(x)"
        // takes no alias and leaves the call to the error skip. For a table, "from t x(c1, c2)"
        // gives the alias a column_list.
        Kids k = new Kids();
        if(atWord("as")) {
            k.add(kw());
            // After AS, an injection or a reserved word is not taken as the name: AS itself
            // becomes the ERROR and no column list is read.
            if(atIdentifierStart() && peek().kind() != Kind.INJECT) {
                k.add("alias_name", identifier());
            } else {
                k.errorAfterLast();
                return k.build("as_alias");
            }
        } else if(peek().kind() == Kind.QUOTED
            || peek().kind() == Kind.WORD && !isReserved(peek()) && !peekIsOp(1, ".") && (table || !peekIsOp(1, "("))) {
            k.add("alias_name", identifier());
        } else {
            return null;
        }
        if(table && atOp("(")) {
            k.add(parseColumnList());
        }
        return k.build("as_alias");
    }

    private CslNode parseColumnList()
    {
        // Starts at "(". Each name may be followed by a type when another name-like token comes
        // next, as in "(id int, name text)"; the list stops at the first token that is neither a
        // name nor a comma.
        Kids k = new Kids().add(take());
        while(atIdentifierStart()) {
            k.add(identifier());
            if(atIdentifierStart()) {
                // A column type, as in a CTE or function alias column definition.
                k.add(parseType());
            }
            if(!atOp(",")) {
                break;
            }
            k.add(take());
        }
        expectClose(k);
        return k.build("column_list");
    }

    // ---- FROM

    private CslNode parseFromClause()
    {
        // Items are separated by commas; "from t," or a bare FROM marks the last token as ERROR.
        Kids k = new Kids().add(kw());
        while(true) {
            CslNode item = parseFromItem();
            if(item == null) {
                k.errorAfterLast();
                break;
            }
            k.add(item);
            if(!atOp(",")) {
                break;
            }
            k.add(take());
        }
        return k.build("from_clause");
    }

    private CslNode parseFromItem()
    {
        // Joins build left-deep: in "a join b left join c", the first from_item_join holds a and
        // b, and that whole from_item becomes the left side of the join with c.
        CslNode left = parseFromPrimary();
        while(left != null && atJoin()) {
            Kids join = new Kids().add("left", left);
            // Modifier words such as LEFT OUTER or NATURAL are taken as keywords until JOIN. When
            // JOIN never comes, the last modifier becomes the ERROR and the item is returned at
            // once, so no further joins or conditions are read.
            while(!atWord("join") && atJoin()) {
                join.add(kw());
            }
            if(!atWord("join")) {
                join.errorAfterLast();
                return new Kids().add(join.build("from_item_join")).build("from_item");
            }
            join.add(kw());
            CslNode right = parseFromPrimary();
            if(right == null) {
                join.errorAfterLast();
            } else {
                join.add("right", right);
            }
            // ON takes one expression, like WHERE; USING is read only when "(" follows and lists
            // plain names. Both are optional, so a join without a condition passes without an
            // ERROR.
            if(atWord("on")) {
                join.add(parseClause("join_condition", 1));
            } else if(atWord("using") && peekIsOp(1, "(")) {
                Kids using = new Kids().add(kw()).add(take());
                while(atIdentifierStart()) {
                    using.add(identifier());
                    if(!atOp(",")) {
                        break;
                    }
                    using.add(take());
                }
                expectClose(using);
                join.add(using.build("using_clause"));
            }
            left = new Kids().add(join.build("from_item_join")).build("from_item");
        }
        return left;
    }

    private boolean atJoin()
    {
        // LEFT and RIGHT count as join words only when no "(" follows, leaving LEFT(s, 2) to be
        // read as a call; ASOF counts only in Snowflake.
        return atWord("join") || atWord("inner") || atWord("cross") || atWord("natural") || atWord("full")
            || atWord("outer") || (atWord("left") || atWord("right")) && !peekIsOp(1, "(")
            || atWord("asof") && dialect == SqlDialect.SNOWFLAKE;
    }

    private CslNode parseFromPrimary()
    {
        // Returns null only when nothing was consumed, which the callers report; after LATERAL
        // with nothing usable, the LATERAL keyword becomes the ERROR.
        Kids k = new Kids();
        if(atWord("lateral")) {
            k.add(kw());
        }
        if(atOp("(") && isQueryStart(pos + 1)) {
            k.add(parseSubquery()).add(parseAlias(true));
        } else if(atOp("(") && peek(1).isWord("values")) {
            k.add(take());
            Kids values = new Kids().add(kw());
            parseExpressionList(values);
            k.add(values.build("values_expression"));
            expectClose(k);
            k.add(parseAlias(true));
        } else if(atOp("(")) {
            k.add(take());
            CslNode inner = parseFromItem();
            if(inner == null) {
                k.add(skipError(() -> atOp(")") || atOp(";")));
            } else {
                k.add(inner);
            }
            expectClose(k);
            k.add(parseAlias(true));
        } else if(atIdentifierStart()) {
            CslNode name = parseObjectIdentifier();
            // A name followed by "(" is a table function call; otherwise it is a table with an
            // optional alias and sample clause.
            if(atOp("(")) {
                k.add(parseCall(name)).add(parseAlias(true));
            } else {
                k.add(new Kids().add("table_name", name).add(parseAlias(true)).add(parseSample())
                    .build("from_item_table"));
            }
        } else if(peek().kind() == Kind.PARAM) {
            // A stage or variable as the relation (@stage, $table).
            k.add(new Kids().add("table_name", take()).add(parseAlias(true)).build("from_item_table"));
        } else if(k.isEmpty()) {
            return null;
        } else {
            k.errorAfterLast();
        }
        return k.build("from_item");
    }

    /**
     * SAMPLE / TABLESAMPLE [method] (n) [REPEATABLE | SEED (n)] after a table; null when none.
     */
    private CslNode parseSample()
    {
        if(!atWord("sample") && !atWord("tablesample")) {
            return null;
        }
        Kids k = new Kids().add(kw());
        // Method words and parenthesized arguments may come in any order and repeat, so
        // "tablesample bernoulli (10) repeatable (7)" gives keywords and two parenthesized groups;
        // ROWS may follow the count inside the parentheses.
        while(peek().kind() == Kind.WORD && SAMPLE_WORDS.contains(lower(peek())) || atOp("(")) {
            if(atOp("(")) {
                k.add(take());
                addExpression(k, null);
                if(atWord("rows")) {
                    k.add(kw());
                }
                expectClose(k);
            } else {
                k.add(kw());
            }
        }
        return k.build("sample_clause");
    }

    // ---- other clauses

    /**
     * A clause made of keywordCount keywords and one expression.
     */
    private CslNode parseClause(String type, int keywordCount)
    {
        // Used for WHERE, HAVING, QUALIFY, ON and the WHERE inside FILTER; a missing expression
        // turns the last keyword into an ERROR.
        Kids k = new Kids();
        for(int n = 0; n < keywordCount; ++n) {
            k.add(kw());
        }
        addExpression(k, null);
        return k.build(type);
    }

    private CslNode parseGroupBy()
    {
        Kids k = new Kids().add(kw()).add(kw());
        // GROUP BY ALL is a bare keyword only when ALL is not followed by "("; otherwise every
        // element is a required expression.
        if(atWord("all") && !peekIsOp(1, "(")) {
            k.add(kw());
            return k.build("group_by_clause");
        }
        while(true) {
            // GROUPING SETS adds its two keywords before the element, whose parenthesized sets
            // parse as a list_expression; ROLLUP and CUBE are read as function calls.
            if(atWord("grouping") && peek(1).isWord("sets")) {
                k.add(kw()).add(kw());
            }
            // A comma with no expression after it becomes the ERROR and the clause ends.
            if(!addExpression(k, null) || !atOp(",")) {
                break;
            }
            k.add(take());
        }
        return k.build("group_by_clause");
    }

    private CslNode parseOrderBy()
    {
        // Shared by ORDER BY clauses, window specifications and WITHIN GROUP; each element may
        // carry ASC/DESC and then NULLS FIRST/LAST, only in that order.
        Kids k = new Kids().add(kw()).add(kw());
        while(true) {
            CslNode expression = parseExpression();
            if(expression == null) {
                k.errorAfterLast();
                break;
            }
            Kids element = new Kids().add(expression);
            if(atWord("asc") || atWord("desc")) {
                element.add(kw());
            }
            if(atWord("nulls") && (peek(1).isWord("first") || peek(1).isWord("last"))) {
                element.add(kw()).add(kw());
            }
            k.add(element.build("order_by_element"));
            if(!atOp(",")) {
                break;
            }
            k.add(take());
        }
        return k.build("order_by_clause");
    }

    private CslNode parseLimit()
    {
        Kids k = new Kids();
        // A value is accepted only right after a keyword, so "limit 10 offset 5" alternates
        // cleanly, while in "limit 10 20" the 20 ends the clause and is left to the caller's error
        // skip. WITH is taken only before TIES. Values are additive expressions, so "limit 5 + 1"
        // is one value.
        while(!atEof()) {
            if(peek().kind() == Kind.WORD && LIMIT_WORDS.contains(lower(peek()))
                || atWord("with") && peek(1).isWord("ties") || atWord("ties")) {
                k.add(kw());
            } else if(canStartExpression(pos) && !k.isEmpty() && k.last().getType().startsWith("kw_")) {
                k.add(parseAdditive());
            } else {
                break;
            }
        }
        return k.build("limit_clause");
    }

    private CslNode parseWindowClause()
    {
        Kids k = new Kids().add(kw());
        while(atIdentifierStart()) {
            Kids window = new Kids().add(identifier());
            if(atWord("as") && peekIsOp(1, "(")) {
                window.add(kw()).add(parseWindowSpecification());
            } else {
                window.errorAfterLast();
            }
            k.add(window.build("named_window"));
            if(!atOp(",")) {
                break;
            }
            k.add(take());
        }
        // Only the WINDOW keyword is present, meaning no named window followed, so that keyword
        // becomes the ERROR.
        if(k.nodes.size() == 1) {
            k.errorAfterLast();
        }
        return k.build("window_clause");
    }

    private CslNode parseWindowSpecification()
    {
        Kids k = new Kids().add(take());
        // A leading name refers to a base window, unless it is one of the words that start
        // partitioning, ordering or a frame; those are not reserved and would otherwise be taken
        // as that name.
        if(atIdentifierStart() && !atWord("partition") && !atWord("order") && !atWord("rows") && !atWord("range")
            && !atWord("groups")) {
            k.add(identifier());
        }
        if(atWord("partition") && peek(1).isWord("by")) {
            Kids partition = new Kids().add(kw()).add(kw());
            parseExpressionList(partition);
            k.add(partition.build("partition_by_clause"));
        }
        if(atWord("order") && peek(1).isWord("by")) {
            k.add(parseOrderBy());
        }
        Kids frame = new Kids();
        // Everything up to ")" is frame syntax. Each branch consumes at least one token, so the
        // loop ends; unexpected tokens become ERROR pieces inside window_frame.
        while(!atEof() && !atOp(")") && !atOp(";")) {
            if(peek().kind() == Kind.WORD && FRAME_WORDS.contains(lower(peek()))) {
                frame.add(kw());
            } else if(canStartExpression(pos)) {
                frame.add(parseAdditive());
            } else {
                frame.add(skipError(() -> atOp(")") || atOp(";")));
            }
        }
        if(!frame.isEmpty()) {
            k.add(frame.build("window_frame"));
        }
        expectClose(k);
        return k.build("window_specification");
    }

    // ---- expressions

    private CslNode parseExpression()
    {
        // Returns null without moving the cursor when no expression can start here, so callers can
        // mark the previous token instead.
        return canStartExpression(pos) ? parseOr() : null;
    }

    /**
     * Adds a required expression to k (with field when given); when none can start here, the last node of k becomes
     * an ERROR. Returns whether an expression was added.
     */
    private boolean addExpression(Kids k, String field)
    {
        CslNode expression = parseExpression();
        if(expression == null) {
            k.errorAfterLast();
            return false;
        }
        k.add(field, expression);
        return true;
    }

    private void parseExpressionList(Kids k)
    {
        while(addExpression(k, null) && atOp(",")) {
            k.add(take());
        }
    }

    /**
     * Lowest step of a ladder that binds tighter at each level: OR, AND, NOT, comparisons, other
     * operators, + - ||, * / %, unary signs, then postfix forms on a primary. Each binary level
     * loops, so "a or b or c" groups as ((a or b) or c).
     */
    private CslNode parseOr()
    {
        CslNode left = parseAnd();
        while(atWord("or")) {
            left = binary(left, kw(), this::parseAnd);
        }
        return left;
    }

    private CslNode parseAnd()
    {
        CslNode left = parseNot();
        while(atWord("and")) {
            left = binary(left, kw(), this::parseNot);
        }
        return left;
    }

    private CslNode parseNot()
    {
        // NOT recurses into itself, so its operand includes comparisons: "not a = b" is NOT over
        // (a = b), and "not not x" nests twice.
        if(atWord("not")) {
            Kids k = new Kids().add("operator", kw());
            if(canStartExpression(pos)) {
                k.add("argument", parseNot());
            } else {
                k.errorAfterLast();
            }
            return k.build("unary_expression");
        }
        return parseComparison();
    }

    private CslNode parseComparison()
    {
        CslNode left = parseOther();
        while(true) {
            // not looks one token past NOT for IN, BETWEEN or a LIKE word, and next is the
            // operator word either way. A NOT before anything else ends the loop without being
            // consumed.
            boolean not = atWord("not") && (peek(1).isWord("in") || peek(1).isWord("between")
                || peek(1).kind() == Kind.WORD && LIKE_WORDS.contains(lower(peek(1))));
            Token next = not ? peek(1) : peek();
            if(peek().kind() == Kind.OP && COMPARISON.contains(peek().text())) {
                left = binary(left, take(), this::parseOther);
            } else if(atWord("is")) {
                // IS [NOT] takes DISTINCT FROM with a right operand, or one of NULL, TRUE, FALSE,
                // UNKNOWN; anything else marks the last IS or NOT keyword.
                Kids k = new Kids().add("left", left).add(kw());
                if(atWord("not")) {
                    k.add(kw());
                }
                if(atWord("distinct") && peek(1).isWord("from")) {
                    k.add(kw()).add(kw());
                    addExpression(k, "right");
                } else if(atWord("null") || atWord("true") || atWord("false") || atWord("unknown")) {
                    k.add(kw());
                } else {
                    k.errorAfterLast();
                }
                left = k.build("is_expression");
            } else if(next.isWord("in") && (peekIsOp(not ? 2 : 1, "(") || isInListWord(tokens.get(pos + (not ? 2 : 1))))) {
                Kids k = new Kids().add("left", left);
                if(not) {
                    k.add(kw());
                }
                k.add(kw());
                k.add("right", parsePostfix(parsePrimary()));
                left = k.build("in_expression");
            } else if(next.isWord("between")) {
                Kids k = new Kids().add("left", left);
                if(not) {
                    k.add(kw());
                }
                k.add(kw());
                if(atWord("symmetric")) {
                    k.add(kw());
                }
                // Both bounds are parsed below the AND level, so "x between 1 and 5 and y" gives
                // (x between 1 and 5) and y. A missing AND marks the last token of the low bound;
                // a missing low bound was already marked by addExpressionAt and is not wrapped
                // twice.
                if(addExpressionAt(k, "low") && atWord("and")) {
                    k.add(kw());
                    addExpressionAt(k, "high");
                } else if(!k.last().isType("ERROR")) {
                    k.errorAfterLast();
                }
                left = k.build("between_expression");
            } else if(next.kind() == Kind.WORD && LIKE_WORDS.contains(lower(next))) {
                Kids k = new Kids().add("left", left);
                if(not) {
                    k.add(kw());
                }
                k.add("operator", kw());
                if(k.last().isType("kw_similar") && atWord("to")) {
                    k.add(kw());
                }
                if(atWord("any") || atWord("all")) {
                    k.add(kw());
                }
                addExpressionAt(k, "right");
                if(atWord("escape")) {
                    k.add(kw());
                    addExpressionAt(k, null);
                }
                left = k.build("binary_expression");
            } else {
                return left;
            }
        }
    }

    private boolean isInListWord(Token t)
    {
        return t.isWord("unnest") || t.kind() == Kind.INJECT || t.kind() == Kind.PARAM;
    }

    // An operand of a comparison-level construct, so its AND is not taken as a conjunction.
    private boolean addExpressionAt(Kids k, String field)
    {
        if(!canStartExpression(pos)) {
            k.errorAfterLast();
            return false;
        }
        k.add(field, parseOther());
        return true;
    }

    private CslNode parseOther()
    {
        CslNode left = parseAdditive();
        while(peek().kind() == Kind.OP && OTHER_OPERATORS.contains(peek().text())) {
            left = binary(left, take(), this::parseAdditive);
        }
        return left;
    }

    private CslNode parseAdditive()
    {
        CslNode left = parseMultiplicative();
        // "||" shares the additive level, so "a || b + c" groups as ((a || b) + c).
        while(atOp("+") || atOp("-") || atOp("||")) {
            left = binary(left, take(), this::parseMultiplicative);
        }
        return left;
    }

    private CslNode parseMultiplicative()
    {
        CslNode left = parseUnary();
        while(atOp("*") || atOp("/") || atOp("%")) {
            left = binary(left, take(), this::parseUnary);
        }
        return left;
    }

    private CslNode binary(CslNode left, CslNode operator, java.util.function.Supplier<CslNode> right)
    {
        // When the right operand can't start, the operator node becomes the ERROR: "a +" gives a
        // binary_expression whose "+" is wrapped and which has no right field.
        Kids k = new Kids().add("left", left).add("operator", operator);
        if(canStartExpression(pos)) {
            k.add("right", right.get());
        } else {
            k.errorAfterLast();
        }
        return k.build("binary_expression");
    }

    private CslNode parseUnary()
    {
        // Signs bind tighter than * and /, so "-a * b" is (-a) * b; they recurse, so "- -a" nests.
        // A sign with nothing after it is wrapped in ERROR.
        if(atOp("-") || atOp("+") || atOp("~")) {
            Kids k = new Kids().add("operator", take());
            if(canStartExpression(pos)) {
                k.add("argument", parseUnary());
            } else {
                k.errorAfterLast();
            }
            return k.build("unary_expression");
        }
        CslNode primary = parsePrimary();
        if(primary == null) {
            // canStartExpression said yes, but nothing fits: take one token as the error.
            return new Kids().add(take()).build("ERROR");
        }
        return parsePostfix(primary);
    }

    private CslNode parsePostfix(CslNode expression)
    {
        // Postfix forms repeat on the growing expression, so "a[1]::text collate c" gives a
        // collate over a cast over a subscript.
        while(true) {
            if(atOp("::")) {
                // A cast whose type is missing marks the "::" as ERROR.
                Kids k = new Kids().add("value", expression).add(take());
                CslNode type = parseType();
                if(type == null) {
                    k.errorAfterLast();
                } else {
                    k.add("type", type);
                }
                expression = k.build("cast_expression");
            } else if(atOp("[")) {
                // Brackets hold an index or a slice, as in "a[1:3]"; expectClose also stops at
                // ")", so an unclosed bracket doesn't swallow an outer parenthesis.
                Kids k = new Kids().add(expression).add(take());
                addExpression(k, null);
                if(atOp(":")) {
                    k.add(take());
                    addExpression(k, null);
                }
                expectClose(k, "]");
                expression = k.build("subscript_expression");
            } else if(atOp(":") && dialect == SqlDialect.SNOWFLAKE && peek().start() == expression.getEndChar()) {
                Kids k = new Kids().add(expression).add(take());
                Kids path = new Kids();
                while(peek().kind() == Kind.WORD || peek().kind() == Kind.QUOTED || peek().kind() == Kind.STRING) {
                    path.add(peek().kind() == Kind.STRING ? take() : identifier());
                    if(!atOp(".")) {
                        break;
                    }
                    path.add(take());
                }
                if(path.isEmpty()) {
                    k.errorAfterLast();
                } else {
                    k.add(path.build("json_path"));
                }
                expression = k.build("json_access");
            } else if(atOp(".") && !expression.isType("object_identifier")) {
                Kids k = new Kids().add(expression).add(take());
                if(atOp("*")) {
                    k.add(take());
                } else if(atIdentifierStart()) {
                    k.add(identifier());
                } else {
                    k.errorAfterLast();
                }
                expression = k.build("field_access");
            } else if(atWord("at") && peek(1).isWord("time") && peek(2).isWord("zone")) {
                Kids k = new Kids().add(expression).add(kw()).add(kw()).add(kw());
                // The zone operand is optional; Kids.add drops the null when none can start, as it
                // does for the collation below.
                k.add(canStartExpression(pos) ? parseUnary() : null);
                expression = k.build("at_time_zone_expression");
            } else if(atWord("collate")) {
                Kids k = new Kids().add(expression).add(kw());
                k.add(peek().kind() == Kind.STRING || atIdentifierStart() ? parseUnary() : null);
                expression = k.build("collate_expression");
            } else {
                return expression;
            }
        }
    }

    private boolean canStartExpression(int at)
    {
        // Reserved words start an expression only when listed in EXPRESSION_WORDS, or in
        // FUNCTION_WORDS with "(" next. Of the operators, "*" counts, and ":" only before a word,
        // as a bind variable; quoted names, injections and literals always count.
        Token t = tokens.get(at);
        return switch(t.kind()) {
            case QUOTED, STRING, NUMBER, PARAM, INJECT -> true;
            case WORD -> !isReserved(t) || EXPRESSION_WORDS.contains(lower(t))
                || FUNCTION_WORDS.contains(lower(t)) && tokens.get(at + 1).isOp("(");
            case OP -> t.isOp("(") || t.isOp("-") || t.isOp("+") || t.isOp("~") || t.isOp("*") || t.isOp("[")
                || t.isOp(":") && tokens.get(at + 1).kind() == Kind.WORD;
            case EOF -> false;
        };
    }

    private CslNode parsePrimary()
    {
        Token t = peek();
        // STRING, NUMBER and PARAM are whole primaries; QUOTED and INJECT fall through to name
        // parsing below, as do words that have no keyword form here.
        switch(t.kind()) {
            case STRING:
                return take();
            case NUMBER:
                return take();
            case PARAM:
                return take();
            case OP:
                return parseOperatorPrimary();
            case WORD:
                CslNode special = parseWordPrimary();
                if(special != null) {
                    return special;
                }
                break;
            default:
                break;
        }
        // FUNCTION_WORDS pass here although reserved, so "left(s, 2)" reaches parseCall as a
        // function.
        if(!atIdentifierStart() && !(t.kind() == Kind.WORD && FUNCTION_WORDS.contains(lower(t)))) {
            return null;
        }
        CslNode name = parseObjectIdentifier();
        // "t.*" comes back from parseObjectIdentifier as an asterisk_expression and is never a
        // call target.
        if(name.isType("asterisk_expression")) {
            return name;
        }
        if(atOp("(")) {
            return parseCall(name);
        }
        return name;
    }

    private CslNode parseOperatorPrimary()
    {
        if(atOp("(")) {
            if(isQueryStart(pos + 1)) {
                return parseSubquery();
            }
            Kids k = new Kids().add(take());
            addExpression(k, null);
            // One expression in parentheses gives parenthesized_expression and any comma makes it
            // a list_expression, so "(a)" and "(a, b)" differ. "()" gives a
            // parenthesized_expression whose "(" is wrapped in ERROR.
            boolean list = atOp(",");
            while(atOp(",")) {
                k.add(take());
                addExpression(k, null);
            }
            expectClose(k);
            return k.build(list ? "list_expression" : "parenthesized_expression");
        }
        if(atOp("*")) {
            return parseStar(new Kids());
        }
        if(atOp("[")) {
            return parseArrayElements(new Kids());
        }
        // The colon and the word after it form one parameter node; canStartExpression accepts ":"
        // only when a word follows.
        if(atOp(":")) {
            // A bind variable.
            Kids k = new Kids().add(take()).add(take());
            return k.build("parameter");
        }
        return null;
    }

    /**
     * Keyword-led expressions and typed literals; null when the word is a plain name.
     */
    private CslNode parseWordPrimary()
    {
        // Each case returns null when its word is used as a plain name, so "exists" without "(",
        // "struct" outside BigQuery, or "array" not followed by "[", "<" or "(select" fall back to
        // name or call parsing in parsePrimary.
        String word = lower(peek());
        switch(word) {
            case "null":
                return leaf("null_literal");
            case "true", "false":
                return leaf("boolean_literal");
            case "case":
                return parseCase();
            case "exists":
                if(peekIsOp(1, "(")) {
                    Kids k = new Kids().add(kw());
                    // EXISTS takes a subquery, or any other primary when its parenthesis holds no
                    // query.
                    k.add(atOp("(") && isQueryStart(pos + 1) ? parseSubquery() : parsePrimary());
                    return k.build("exists_expression");
                }
                return null;
            case "interval":
                return parseInterval();
            case "struct":
                // BigQuery STRUCT with optional field types in angle brackets. Fields parse as
                // select elements, so "struct(1 as a, 'x' as b)" keeps each alias, and "struct()"
                // closes at once.
                if(dialect == SqlDialect.BIGQUERY && (peekIsOp(1, "(") || peekIsOp(1, "<"))) {
                    Kids k = new Kids().add(kw());
                    if(atOp("<")) {
                        k.add(parseTypeParameters());
                    }
                    if(!atOp("(")) {
                        k.errorAfterLast();
                        return k.build("struct_literal");
                    }
                    k.add(take());
                    while(!atOp(")")) {
                        CslNode element = parseSelectElement();
                        if(element == null) {
                            break;
                        }
                        k.add(element);
                        if(!atOp(",")) {
                            break;
                        }
                        k.add(take());
                    }
                    expectClose(k);
                    return k.build("struct_literal");
                }
                return null;
            case "array":
                // Covers ARRAY[...], ARRAY<type>[...] and ARRAY(select ...); with type parameters
                // but no bracket after them, parseArrayElements marks the end as ERROR.
                if(peekIsOp(1, "[") || peekIsOp(1, "<") || peekIsOp(1, "(") && isQueryStart(pos + 2)) {
                    Kids k = new Kids().add(kw());
                    if(atOp("<")) {
                        k.add(parseTypeParameters());
                    }
                    if(atOp("(")) {
                        k.add(parseSubquery());
                        return k.build("array_literal");
                    }
                    return parseArrayElements(k);
                }
                return null;
            default:
                // "date" followed by a string token gives kw_date and a string_literal inside one
                // typed_literal.
                if(TYPED_LITERAL_WORDS.contains(word) && peek(1).kind() == Kind.STRING) {
                    return new Kids().add(kw()).add(take()).build("typed_literal");
                }
                return null;
        }
    }

    private CslNode parseArrayElements(Kids k)
    {
        // "[]" is an empty array, since the loop stops at "]" before asking for an element; for
        // the same reason a trailing comma before "]" is accepted.
        if(!atOp("[")) {
            k.errorAfterLast();
            return k.build("array_literal");
        }
        k.add(take());
        while(!atOp("]") && addExpression(k, null) && atOp(",")) {
            k.add(take());
        }
        expectClose(k, "]");
        return k.build("array_literal");
    }

    private CslNode parseCase()
    {
        Kids k = new Kids().add(kw());
        // A CASE not followed by WHEN has a value operand, making it a simple CASE; the searched
        // form starts directly with WHEN.
        if(!atWord("when")) {
            addExpression(k, "value");
        }
        while(atWord("when")) {
            Kids when = new Kids().add(kw());
            // A WHEN without a condition or THEN ends with its last token marked, unless that
            // token is already an ERROR; the loop continues with the next WHEN.
            if(addExpression(when, "condition") && atWord("then")) {
                when.add(kw());
                addExpression(when, "result");
            } else if(!when.last().isType("ERROR")) {
                when.errorAfterLast();
            }
            k.add(when.build("when_clause"));
        }
        if(atWord("else")) {
            Kids otherwise = new Kids().add(kw());
            addExpression(otherwise, null);
            k.add(otherwise.build("else_clause"));
        }
        if(atWord("end")) {
            k.add(kw());
        } else {
            // Without END the CASE keyword itself becomes the ERROR, so an unclosed CASE is
            // flagged where it starts.
            k.errorAt(0);
        }
        return k.build("case_expression");
    }

    private CslNode parseInterval()
    {
        Kids k = new Kids().add(kw());
        // Literal, injection and parameter values are taken as single tokens; any other value is a
        // unary-level expression, so "interval x day" reads x and then the unit.
        if(peek().kind() == Kind.STRING || peek().kind() == Kind.NUMBER || peek().kind() == Kind.INJECT
            || peek().kind() == Kind.PARAM) {
            k.add(take());
        } else if(canStartExpression(pos)) {
            k.add(parseUnary());
        } else {
            k.errorAfterLast();
        }
        while(peek().kind() == Kind.WORD && INTERVAL_UNITS.contains(lower(peek()))) {
            k.add(kw());
        }
        return k.build("interval_expression");
    }

    /**
     * At "(" after a function name: the call with its arguments and what may follow it (FILTER, WITHIN GROUP,
     * IGNORE/RESPECT NULLS, OVER).
     */
    private CslNode parseCall(CslNode name)
    {
        // Arguments are read in a loop that tolerates the keyword forms of special calls: in
        // "cast(x as int)" x is an argument, then come kw_as and a type; in "extract(year from d)"
        // FROM becomes a keyword between two arguments. Each branch consumes a token or more, so
        // the loop ends at ")", ";" or the end.
        Kids call = new Kids().add("function", name).add(take());
        while(!atEof() && !atOp(")") && !atOp(";")) {
            if(atOp(",")) {
                call.add(take());
            } else if(atWord("as") && !peekIsOp(1, "(")) {
                call.add(kw());
                CslNode type = parseType();
                if(type == null) {
                    call.errorAfterLast();
                } else {
                    call.add(type);
                }
            } else if(peek().kind() == Kind.WORD && peekIsOp(1, "=>")) {
                // A named argument needs "=>" right after a word; a missing value becomes an empty
                // ERROR from parseRequired.
                call.add("argument", new Kids().add("name", identifier()).add(take()).add("value", parseRequired())
                    .build("named_argument"));
            } else if(isQueryStart(pos)) {
                Kids query = new Kids();
                parseQueryInto(query);
                call.add("argument", query.build("query_statement"));
            } else if(peek().kind() == Kind.WORD && isReserved(peek()) && !canStartExpression(pos)) {
                // Words inside special call forms: CAST(… AS …), EXTRACT(… FROM …), ARRAY_AGG(… ORDER BY …) …
                call.add(kw());
            } else if(canStartExpression(pos)) {
                call.add("argument", parseExpression());
            } else {
                call.add(skipError(() -> atOp(",") || atOp(")") || atOp(";")));
            }
        }
        expectClose(call);
        Kids k = new Kids().add(call.build("function_call"));
        // FILTER, WITHIN GROUP, IGNORE/RESPECT NULLS and OVER may follow in any order and may
        // repeat; the result wraps the function_call, so these stay its siblings.
        while(true) {
            if(atWord("filter") && peekIsOp(1, "(")) {
                Kids filter = new Kids().add(kw()).add(take());
                if(atWord("where")) {
                    filter.add(parseClause("where_clause", 1));
                }
                expectClose(filter);
                k.add(filter.build("filter_clause"));
            } else if(atWord("within") && peek(1).isWord("group")) {
                Kids within = new Kids().add(kw()).add(kw());
                if(atOp("(")) {
                    within.add(take());
                    if(atWord("order") && peek(1).isWord("by")) {
                        within.add(parseOrderBy());
                    }
                    expectClose(within);
                } else {
                    within.errorAfterLast();
                }
                k.add(within.build("within_group_clause"));
            } else if((atWord("ignore") || atWord("respect")) && peek(1).isWord("nulls")) {
                k.add(kw()).add(kw());
            } else if(atWord("over")) {
                Kids over = new Kids().add(kw());
                // OVER takes a parenthesized specification or a window name; anything else marks
                // OVER as ERROR.
                if(atOp("(")) {
                    over.add(parseWindowSpecification());
                } else if(atIdentifierStart()) {
                    over.add(identifier());
                } else {
                    over.errorAfterLast();
                }
                k.add(over.build("over_clause"));
            } else {
                return k.build("function_call_expression");
            }
        }
    }

    private CslNode parseRequired()
    {
        CslNode expression = parseExpression();
        // The empty ERROR node has zero width at the start of the current token.
        return expression != null ? expression : new Kids().build("ERROR");
    }

    /**
     * A type name: words, optional (precision), &lt;parameters&gt; and [] suffixes. Null when no name is here.
     */
    private CslNode parseType()
    {
        // Starts only at a word or a quoted name; a dotted name is allowed, so "myschema.mytype"
        // reads as one name.
        if(peek().kind() != Kind.WORD && peek().kind() != Kind.QUOTED) {
            return null;
        }
        Kids k = new Kids().add(parseObjectIdentifier());
        while(peek().kind() == Kind.WORD && TYPE_WORDS.contains(lower(peek()))) {
            k.add(kw());
        }
        if(atOp("(")) {
            // Parenthesized type arguments are kept as raw tokens, so "numeric(10, 2)" or
            // "varchar(max)" need no expression parsing; ")" or ";" ends them.
            k.add(take());
            while(!atEof() && !atOp(")") && !atOp(";")) {
                k.add(take());
            }
            expectClose(k);
        }
        // Angle brackets are read only in BigQuery; elsewhere a "<" after a type is left for the
        // caller.
        if(atOp("<") && dialect == SqlDialect.BIGQUERY) {
            k.add(parseTypeParameters());
        }
        // "int[][]" adds two bracket pairs; a "[" not directly followed by "]" is left to the
        // caller.
        while(atOp("[") && peekIsOp(1, "]")) {
            k.add(take()).add(take());
        }
        return k.build("type");
    }

    /**
     * BigQuery &lt;…&gt; type parameters, nested; a "&gt;&gt;" token closes two levels.
     */
    private CslNode parseTypeParameters()
    {
        Kids k = new Kids();
        // Worked depth count: "<struct<a int64>>" gives depth 1 at the first "<", 2 at the second,
        // and the ">>" brings it back to 0, ending the loop after that token. The first token is
        // always taken, so callers call this only at "<"; stopping at ";" or the end with depth
        // above 0 marks the last token as ERROR.
        int depth = 0;
        do {
            if(atOp("<")) {
                ++depth;
            } else if(atOp(">")) {
                --depth;
            } else if(atOp(">>")) {
                depth -= 2;
            }
            k.add(take());
        } while(depth > 0 && !atEof() && !atOp(";"));
        if(depth > 0) {
            k.errorAfterLast();
        }
        return k.build("type_parameters");
    }

    // ---- identifiers

    private boolean atIdentifierStart()
    {
        // Injections count as names here, so an injection may stand wherever a table or column is
        // expected.
        Token t = peek();
        return t.kind() == Kind.QUOTED || t.kind() == Kind.INJECT || t.kind() == Kind.WORD && !isReserved(t);
    }

    /**
     * A dotted name; parts may be (or contain) injections. "t.*" gives an asterisk_expression.
     */
    private CslNode parseObjectIdentifier()
    {
        Kids k = new Kids();
        while(true) {
            // Dots join only when the dot touches the part after it: "a.b.c" builds two
            // dotted_prefix nodes and the name c, "t.*" ends in parseStar with the prefixes as its
            // first children, and "a. b" ends with the dot wrapped in ERROR.
            CslNode part = identifier();
            if(atOp(".") && peek().end() == tokens.get(pos + 1).start()
                && (tokens.get(pos + 1).isOp("*") || isNamePart(tokens.get(pos + 1)))) {
                k.add(new Kids().add(part).add(take()).build("dotted_prefix"));
                if(atOp("*")) {
                    return parseStar(k);
                }
            } else if(atOp(".")) {
                // "a." with nothing after the dot: an unfinished name.
                k.add(part).add(new Kids().add(take()).build("ERROR"));
                return k.build("object_identifier");
            } else {
                k.add(part);
                return k.build("object_identifier");
            }
        }
    }

    private static boolean isNamePart(Token t)
    {
        return t.kind() == Kind.WORD || t.kind() == Kind.QUOTED || t.kind() == Kind.INJECT;
    }

    /**
     * One name part: a simple_identifier, an injection, or a simple_identifier glued from words and injections (as in
     * tbl_{{ env }}), which keeps the injections as its children.
     */
    private CslNode identifier()
    {
        // Takes the first token whatever its kind, so callers check for a name start first; it
        // then glues every following word, quoted name, injection or number that starts exactly
        // where the previous token ends.
        int first = pos;
        ++pos;
        while(isNamePart(peek()) && peek().start() == tokens.get(pos - 1).end()
            || peek().kind() == Kind.NUMBER && peek().start() == tokens.get(pos - 1).end()) {
            ++pos;
        }
        Token start = tokens.get(first);
        if(pos == first + 1 && start.kind() == Kind.INJECT) {
            return start.nodes().getFirst();
        }
        CslNode node = new CslNode("simple_identifier", start.start(), tokens.get(pos - 1).end(), lines);
        for(int t = first; t < pos; ++t) {
            if(tokens.get(t).kind() == Kind.INJECT) {
                node.addChild(tokens.get(t).nodes().getFirst());
            }
        }
        return node;
    }

    // ---- other statements

    private CslNode parseGenericStatement()
    {
        Kids k = new Kids();
        parseTokensInto(k);
        return k.build("statement");
    }

    /**
     * Tokens up to the next ";" outside parentheses; queries inside are parsed, names become object_identifiers.
     */
    private void parseTokensInto(Kids k)
    {
        int depth = 0;
        // Depth counts only parentheses taken as plain tokens, so a ";" inside parentheses does
        // not end the statement, while parenthesized queries are consumed whole by parseSubquery.
        // A ")" with no open parenthesis leaves depth at 0.
        while(!atEof() && !(depth == 0 && atOp(";"))) {
            if(atOp("(") && isQueryStart(pos + 1)) {
                k.add(parseSubquery());
            } else if(isQueryStart(pos)) {
                // Queries are detected before statement words, so in "insert into t select a from
                // b" the SELECT part becomes a query_statement and the token run resumes where it
                // ends.
                Kids query = new Kids();
                parseQueryInto(query);
                k.add(query.build("query_statement"));
            } else if(peek().kind() == Kind.WORD && STATEMENT_WORDS.contains(lower(peek()))) {
                k.add(kw());
            } else if(isNamePart(peek())) {
                k.add(parseObjectIdentifier());
            } else {
                depth += atOp("(") ? 1 : atOp(")") && depth > 0 ? -1 : 0;
                k.add(take());
            }
        }
    }

    // ---- errors

    /**
     * Wraps the tokens up to stop (parentheses kept balanced) in an ERROR; null when already at stop.
     */
    private CslNode skipError(BooleanSupplier stop)
    {
        Kids k = new Kids();
        int depth = 0;
        // Parentheses opened inside the skipped run are skipped whole even where stop holds, but
        // ";" always ends the run, even at depth above 0. With a stop at FROM, "x (a from b) from"
        // wraps "x (a from b)".
        while(!atEof() && !atOp(";") && (depth > 0 || !stop.getAsBoolean())) {
            if(atOp("(")) {
                ++depth;
            } else if(atOp(")") && depth > 0) {
                --depth;
            }
            k.add(take());
        }
        return k.isEmpty() ? null : k.build("ERROR");
    }

    private void expectClose(Kids k)
    {
        expectClose(k, ")");
    }

    /**
     * Adds the closing token; unexpected tokens before it become an ERROR, and a missing one makes the last node an
     * ERROR.
     */
    private void expectClose(Kids k, String close)
    {
        if(!atOp(close)) {
            // The skip also stops at the other closer, so a ")" reached while closing "[" (or a
            // "]" while closing "(") is left for its own opener.
            k.add(skipError(() -> atOp(close) || atOp(";") || atOp(close.equals(")") ? "]" : ")")));
        }
        if(atOp(close)) {
            k.add(take());
        } else {
            // The unmatched opener is the error, as tree-sitter leaves it.
            String opener = close.equals(")") ? "(" : "[";
            // Searches k's own children backwards for the opener, an anonymous node typed "(" or
            // "["; when found it is wrapped, otherwise the last child is. In "f(a, b" the "("
            // after f becomes the ERROR.
            int index = k.nodes.size() - 1;
            while(index >= 0 && !k.nodes.get(index).isType(opener)) {
                --index;
            }
            if(index < 0) {
                k.errorAfterLast();
            } else {
                k.errorAt(index);
            }
        }
    }

    private boolean atClauseEnd()
    {
        // ")" counts too, so the clauses of a subquery end at its closing parenthesis.
        return atEof() || atOp(";") || atOp(")") || peek().kind() == Kind.WORD && CLAUSE_WORDS.contains(lower(peek()));
    }

    /**
     * An injection alone at the start of a line after a finished query starts a new statement.
     */
    private boolean atLineStartInjection()
    {
        if(peek().kind() != Kind.INJECT) {
            return false;
        }
        // For an injection at offset 0, lastIndexOf returns -1, so the line start is 0 and the
        // injection counts. Only whitespace may come before it on its line.
        int lineStart = src.lastIndexOf('\n', peek().start() - 1) + 1;
        return src.substring(lineStart, peek().start()).isBlank();
    }

    /**
     * An injection followed by the end, a ";" or a new line is a statement of its own.
     */
    private boolean standsAlone(int at)
    {
        Token next = tokens.get(at + 1);
        // The gap between the injection and the next token is searched for a line break, so an
        // injection followed by a newline and SELECT stands alone, while one followed by SELECT on
        // the same line goes into a generic statement.
        return next.kind() == Kind.EOF || next.isOp(";")
            || src.substring(tokens.get(at).end(), next.start()).indexOf('\n') >= 0;
    }

    // ---- tokens

    private Token peek()
    {
        return peek(0);
    }

    private Token peek(int ahead)
    {
        // Reads beyond the list return its last token, so lookahead near the end needs no bounds
        // checks.
        return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    private boolean peekIsOp(int ahead, String op)
    {
        return peek(ahead).isOp(op);
    }

    private boolean atEof()
    {
        return peek().kind() == Kind.EOF;
    }

    private boolean atWord(String word)
    {
        return peek().isWord(word);
    }

    private boolean atOp(String op)
    {
        return peek().isOp(op);
    }

    private boolean isReserved(Token t)
    {
        String word = lower(t);
        return RESERVED.contains(word) || word.equals("qualify") && hasQualify() || word.equals("minus") && hasMinus();
    }

    private boolean hasMinus()
    {
        return dialect == SqlDialect.SNOWFLAKE || dialect == SqlDialect.REDSHIFT;
    }

    private static String lower(Token t)
    {
        // Locale.ROOT keeps lowercasing independent of the default locale, so "INTERVAL" maps to
        // "interval" even under a Turkish locale.
        return t.text().toLowerCase(Locale.ROOT);
    }

    private CslNode leaf(String type)
    {
        // Consumes exactly one token and spans it; the token's own nodes are not attached.
        Token t = tokens.get(pos++);
        return new CslNode(type, t.start(), t.end(), lines);
    }

    private CslNode kw()
    {
        // Names the node after the lowercase word whatever the word is, so callers decide a word
        // is a keyword before calling: "Select" becomes kw_select.
        return leaf("kw_" + lower(peek()));
    }

    /**
     * The current token as a node: literals, parameters and injections get their node, a word its keyword node,
     * anything else an anonymous node typed by its text.
     */
    private CslNode take()
    {
        Token t = peek();
        return switch(t.kind()) {
            case WORD -> kw();
            case QUOTED -> leaf("simple_identifier");
            case NUMBER -> leaf("number_literal");
            case PARAM -> leaf("parameter");
            // Injection and string tokens carry nodes made by the lexer: an injection yields its
            // first node as it is, and a string's nodes become children of the string_literal.
            case INJECT -> {
                ++pos;
                yield t.nodes().getFirst();
            }
            case STRING -> {
                CslNode node = leaf("string_literal");
                t.nodes().forEach(node::addChild);
                yield node;
            }
            // An operator's node type is its own text, which expectClose relies on when it
            // searches for "(" or "[".
            case OP, EOF -> leaf(t.text());
        };
    }

    /**
     * Children (with field names) of a node being built; the node spans them, or is empty at the current token.
     */
    private final class Kids
    {
        /**
         * fields and nodes are parallel lists; a null field marks an unnamed child.
         */
        private final List<String> fields = new ArrayList<>();
        private final List<CslNode> nodes = new ArrayList<>();

        Kids add(CslNode node)
        {
            return add(null, node);
        }

        Kids add(String field, CslNode node)
        {
            // Null nodes are dropped, which lets callers pass optional results such as parseAlias
            // or parseSample straight in.
            if(node != null) {
                fields.add(field);
                nodes.add(node);
            }
            return this;
        }

        boolean isEmpty()
        {
            return nodes.isEmpty();
        }

        CslNode last()
        {
            return nodes.getLast();
        }

        /**
         * Something was expected after the last child: its last token becomes an ERROR wrapping it (the token
         * tree-sitter could not continue from); with no child, an empty ERROR stands at the current token.
         */
        void errorAfterLast()
        {
            if(nodes.isEmpty()) {
                add(new CslNode("ERROR", peek().start(), peek().start(), lines));
                return;
            }
            CslNode last = nodes.getLast();
            // A childless node, or one whose type starts with csl_, is wrapped as a whole; csl_
            // nodes are never descended into.
            if(last.getAllChildren().isEmpty() || last.getType().startsWith("csl_")) {
                errorAt(nodes.size() - 1);
                return;
            }
            // Otherwise the walk follows last children down to a leaf or a csl_ node and swaps
            // that node for an ERROR in its parent's child list, reparenting the wrapper. For a
            // where_clause ending in "a = b" the token b gets wrapped; ancestor spans stay as they
            // were, since the ERROR covers the same characters. Nothing is wrapped twice.
            CslNode parent = last;
            CslNode leaf = last.getAllChildren().getLast();
            while(!leaf.getAllChildren().isEmpty() && !leaf.getType().startsWith("csl_")) {
                parent = leaf;
                leaf = leaf.getAllChildren().getLast();
            }
            if(!leaf.isType("ERROR") && !parent.isType("ERROR")) {
                CslNode error = error(leaf);
                parent.getAllChildren().set(parent.getAllChildren().size() - 1, error);
                error.setParent(parent);
            }
        }

        void errorAt(int index)
        {
            // A node that is already an ERROR is left as it is, so repeated marks don't nest.
            if(!nodes.get(index).isType("ERROR")) {
                nodes.set(index, error(nodes.get(index)));
            }
        }

        private CslNode error(CslNode node)
        {
            CslNode error = new CslNode("ERROR", node.getStartChar(), node.getEndChar(), lines);
            error.addChild(node);
            return error;
        }

        CslNode build(String type)
        {
            // With no child the node has zero width at the current token's start, as in the ERROR
            // from parseRequired; otherwise it spans from the first child's start to the last
            // child's end, gaps between them included.
            int start = nodes.isEmpty() ? peek().start() : nodes.getFirst().getStartChar();
            int end = nodes.isEmpty() ? start : nodes.getLast().getEndChar();
            CslNode node = new CslNode(type, start, end, lines);
            for(int n = 0; n < nodes.size(); ++n) {
                node.addChild(fields.get(n), nodes.get(n));
            }
            return node;
        }
    }
}
