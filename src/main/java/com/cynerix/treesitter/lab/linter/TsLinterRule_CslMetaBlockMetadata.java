/*
 * Checks the metadata map attached to each top-level CSL block and reports errors for it.
 * getReports works only on the root node: it walks the root's children, skips LLM source blocks,
 * and passes each block to validateMetadata. That method finds duplicate known keys and sends the
 * values of ':cache_results' and ':query_tags' to their own validators. All checks append to one
 * shared report list, which comes back as null when empty. Values of any node type outside the
 * listed literal kinds are treated as dynamic and never checked.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslUtils;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import lombok.experimental.SuperBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslMetaBlockMetadata extends TsLinterRule {

    public TsLinterRule_CslMetaBlockMetadata() {
        // Sets the default severity to ERROR for instances built through this no-argument
        // constructor.
        setSeverity(TsLinterSeverity.ERROR);
    }

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        // Only the parentless root is processed, so each tree is scanned once; every other node
        // yields null, which means no reports.
        if (node.getParent() != null) {
            return null;
        }
        List<TsLinterReport> reports = new ArrayList<>();
        for (CslNode declaration : node.getAllChildren()) {
            // Source, test and macro blocks are checked, except source blocks whose header srcType
            // reads 'llm' in any letter case.
            if (isBlock(declaration) && !isLlmBlock(declaration, src)) {
                validateMetadata(declaration, src, reports);
            }
        }
        return reports.isEmpty() ? null : reports;
    }

    private void validateMetadata(CslNode declaration, String src, List<TsLinterReport> reports) {
        CslNode metadata = TreeNavigator.navigate(declaration,
                TreeNavigator.Words.childOfType("csl_Decl_meta"),
                TreeNavigator.Words.childOfType("csl_MapLiteral")
        );
        // A block without a meta map, or whose map contains a parse error, is skipped so that
        // half-parsed input produces no misleading reports.
        if (metadata == null || metadata.hasError()) {
            return;
        }
        // Seen keys are tracked per block, so the same key in two different blocks is not a
        // duplicate.
        List<String> keys = new ArrayList<>();
        for (CslNode entry : TreeNavigator.collect(metadata, TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue"))) {
            // Only keyword keys are considered; an entry with any other key type is ignored
            // entirely, including its value.
            CslNode key = TreeNavigator.navigate(entry, TreeNavigator.Words.childAtField("key"), TreeNavigator.Words.assertType("csl_KeywordLiteral"));
            if (key == null) {
                continue;
            }
            String keyText = key.getText(src);
            // Unknown keys never reach isDuplicate because of the short-circuit. A repeated
            // ':cache_results' is reported at its second key, but each occurrence still has its
            // value validated.
            if (isKnownMetadataKey(keyText) && isDuplicate(keys, keyText)) {
                report(reports, "Duplicate block metadata key '" + keyText + "'", key);
            }
            if (":cache_results".equals(keyText)) {
                validateCacheResults(declaration, entry.getField("value"), src, reports);
            } else if (":query_tags".equals(keyText)) {
                validateQueryTags(entry.getField("value"), src, reports);
            }
        }
    }

    private void validateCacheResults(CslNode declaration, CslNode value, String src, List<TsLinterReport> reports) {
        if (value == null || isDynamic(value)) {
            return;
        }
        if (!value.isType("csl_BooleanLiteral")) {
            report(reports, "Block metadata ':cache_results' must be a boolean", value);
        } else if ("true".equalsIgnoreCase(value.getText(src)) && isVoidSourceBlock(declaration, src)) {
            report(reports, "Void blocks cannot cache results", value);
        }
    }

    private void validateQueryTags(CslNode value, String src, List<TsLinterReport> reports) {
        if (value == null || isDynamic(value)) {
            return;
        }
        if (!value.isType("csl_MapLiteral")) {
            report(reports, "Block metadata ':query_tags' must be a map", value);
            return;
        }
        // Keys are compared by a normalized identity, so 5 and +5 both become "number:5" and count
        // as duplicates. Keys whose identity is null are never counted as duplicates.
        List<String> keys = new ArrayList<>();
        for (CslNode entry : TreeNavigator.collect(value, TreeNavigator.Words.childOfType("csl_MapLiteralKeyValue"))) {
            CslNode key = entry.getField("key");
            if (isDuplicate(keys, queryTagKeyIdentity(key, src))) {
                report(reports, "Duplicate query tag key", key);
            }
            // Null, list and map literals are neither dynamic nor scalar, so a key or value such
            // as [1] is reported.
            validateQueryTagPart(key, "keys", reports);
            validateQueryTagPart(entry.getField("value"), "values", reports);
        }
    }

    private void validateQueryTagPart(CslNode node, String part, List<TsLinterReport> reports) {
        if (node != null && !isDynamic(node) && !isQueryTagScalar(node)) {
            report(reports, "Query tag " + part + " must be strings, keywords, numbers, or booleans", node);
        }
    }

    private void report(List<TsLinterReport> reports, String message, CslNode node) {
        reports.add(new TsLinterReport(this, message, node, null));
    }

    private static boolean isKnownMetadataKey(String key) {
        return ":cache_results".equals(key) || ":query_tags".equals(key);
    }

    /**
     * Records a key the first time it is seen and returns true on every later sighting; a null key
     * is never recorded.
     */
    private static boolean isDuplicate(List<String> keys, String key) {
        if (key == null) {
            return false;
        }
        if (keys.contains(key)) {
            return true;
        }
        keys.add(key);
        return false;
    }

    private static String queryTagKeyIdentity(CslNode key, String src) {
        if (key == null) {
            return null;
        }
        String text = key.getText(src);
        if (key.isType("csl_StringLiteral")) {
            // Escape sequences are resolved only for regular strings, so "a\tb" matches a string
            // holding a real tab. Raw strings are only unquoted.
            return "string:" + CslUtils.unquote(text).translateEscapes();
        } else if (key.isType("csl_RawStringLiteral")) {
            return "string:" + CslUtils.unquote(text);
        } else if (key.isType("csl_KeywordLiteral")) {
            return "keyword:" + text;
        } else if (key.isType("csl_NumberLiteral")) {
            // BigDecimal keeps scale, so 1 and 1.0 give different identities. Text that BigDecimal
            // cannot parse throws NumberFormatException, which nothing here catches.
            return "number:" + new BigDecimal(text);
        } else if (key.isType("csl_BooleanLiteral")) {
            return "boolean:" + text;
        } else {
            return unaryQueryTagKeyIdentity(key, src);
        }
    }

    private static String unaryQueryTagKeyIdentity(CslNode key, String src) {
        // The operator is found only when the key is a csl_UnaryExpr. Other unary forms, such as
        // -x, fall through to null.
        CslNode operator = TreeNavigator.navigate(key, TreeNavigator.Words.assertType("csl_UnaryExpr"), TreeNavigator.Words.childAtField("operator"));
        CslNode argument = key.getField("argument");
        if (operator == null || argument == null) {
            return null;
        }
        String operatorText = operator.getText(src);
        if (argument.isType("csl_NumberLiteral") && ("+".equals(operatorText) || "-".equals(operatorText))) {
            BigDecimal number = new BigDecimal(argument.getText(src));
            return "number:" + ("-".equals(operatorText) ? number.negate() : number);
        } else if (argument.isType("csl_BooleanLiteral") && "!".equals(operatorText)) {
            // Boolean.parseBoolean ignores case and treats anything other than 'true' as false, so
            // !true gives "boolean:false".
            return "boolean:" + !Boolean.parseBoolean(argument.getText(src));
        } else {
            return null;
        }
    }

    private static boolean isVoidSourceBlock(CslNode declaration, String src) {
        // Test and macro blocks fail the csl_SrcBlock check and are never considered void.
        return TreeNavigator.navigate(declaration, TreeNavigator.Words.assertType("csl_SrcBlock"), TreeNavigator.Words.childOfType("csl_SrcBlock_header"), TreeNavigator.Words.childAtField("returnType"), TreeNavigator.Words.isTextIgnoreCase(src, "void")) != null;
    }

    private static boolean isLlmBlock(CslNode declaration, String src) {
        return TreeNavigator.navigate(declaration, TreeNavigator.Words.assertType("csl_SrcBlock"), TreeNavigator.Words.childOfType("csl_SrcBlock_header"), TreeNavigator.Words.childAtField("srcType"), TreeNavigator.Words.isTextIgnoreCase(src, "llm")) != null;
    }

    private static boolean isBlock(CslNode node) {
        return node.isType("csl_SrcBlock") || node.isType("csl_TestBlock") || node.isType("csl_MacroBlock");
    }

    private static boolean isQueryTagScalar(CslNode node) {
        // Any unary expression counts as scalar whatever its operand, so -x passes the key and
        // value check.
        return node.isType("csl_StringLiteral") || node.isType("csl_RawStringLiteral") || node.isType("csl_KeywordLiteral") || node.isType("csl_NumberLiteral") || node.isType("csl_UnaryExpr") || node.isType("csl_BooleanLiteral");
    }

    private static boolean isDynamic(CslNode node) {
        // For example, an identifier or a call is dynamic and is left unvalidated.
        return !isQueryTagScalar(node) && !node.isType("csl_NullLiteral") && !node.isType("csl_ListLiteral") && !node.isType("csl_MapLiteral");
    }
}
