/*
 * Reports syntax errors in CSL markup, meaning directives that start with "#+" and "{{"
 * injections, within a parsed tree. Called on the root, it gathers the macro header and
 * meta-declaration nodes of macro blocks in source order and walks each subtree; called on any
 * other node, it judges that node alone. The judgement first drops end-marker errors caused by an
 * earlier marker error, then tries text scans over ERROR nodes that sit directly under
 * source_file, and otherwise picks from the node's kind which node or span to underline. Tree
 * offsets count two bytes per character, so character offsets are halved or doubled at each
 * conversion.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSPoint;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslSyntaxError extends TsLinterRule {

    /**
     * Every report from this rule carries error severity.
     */
    public TsLinterRule_CslSyntaxError() {
        setSeverity(TsLinterSeverity.ERROR);
    }

    @Override
    public List<TsLinterReport> getReports(CslNode node, final String src) {
        // A parentless node is taken as the tree root and gets the macro-block walk instead of a
        // check of its own; every other node is checked alone, and null means nothing was found.
        return node.getParent() == null ? skippedMacroReports(node, src) : syntaxReport(node, src);
    }

    private List<TsLinterReport> skippedMacroReports(final CslNode root, final String src) {
        var reports = new ArrayList<TsLinterReport>();

        var macroSyntaxRoots = new ArrayList<>(TreeNavigator.collect(root,
            TreeNavigator.Words.childOfType("csl_MacroBlock"),
            TreeNavigator.Words.childOfType("csl_MacroBlock_header")));
        macroSyntaxRoots.addAll(TreeNavigator.collect(root,
            TreeNavigator.Words.childOfType("csl_MacroBlock"),
            TreeNavigator.Words.childOfType("csl_Decl_meta")));

        // Each collect call returns only one kind of node, so sorting by start byte merges headers
        // and meta declarations into document order and keeps the reports in source order.
        macroSyntaxRoots.sort((left, right) -> Integer.compare(left.getStartByte(), right.getStartByte()));
        macroSyntaxRoots.forEach(macroRoot -> collectSyntaxReports(macroRoot, src, reports));

        // Null rather than an empty list signals no findings, matching what syntaxReport returns.
        return reports.isEmpty() ? null : reports;
    }

    /**
     * Depth-first walk that appends each node's reports in pre-order, parent before children.
     */
    private void collectSyntaxReports(final CslNode node, final String src, final List<TsLinterReport> reports) {
        if (node == null) {
            return;
        }

        var nodeReports = syntaxReport(node, src);
        if (nodeReports != null) {
            reports.addAll(nodeReports);
        }
        // Do not descend into ERROR nodes: their children would only repeat the same error
        if (node.isType("ERROR")) {
            return;
        }
        node.getAllChildren().forEach(child -> collectSyntaxReports(child, src, reports));
    }

    private List<TsLinterReport> syntaxReport(final CslNode node, final String src) {
        // This runs first, so a cascading end-marker error yields nothing even if one of the text
        // scans below would match it.
        if (isCascadingEndMarker(node)) {
            return null;
        }

        var collapsedRecoveryReports = collapsedRecoveryReports(node, src);
        if (collapsedRecoveryReports != null) {
            return collapsedRecoveryReports;
        }

        boolean explicitSyntaxNode = isExplicitSyntaxNode(node);
        boolean unexpectedImportText = node.isType("csl_Import") && hasUnexpectedTrailingText(node, src);
        boolean recoveryNode = isRecoveryNode(node, unexpectedImportText);
        boolean topLevelCslError = looksLikeTopLevelCslError(node, src);
        if (!shouldReportSyntaxNode(node, explicitSyntaxNode, recoveryNode, topLevelCslError)) {
            return null;
        }
        // A node starting with "#+" is underlined only on its first whitespace-free token, so
        // "#+beginx foo" marks 8 characters. An import with trailing text skips this branch only
        // when it has a path field, which selectReportNode then uses.
        if (startsWithDirective(node, src) && (!unexpectedImportText || node.getField("path") == null)) {
            return List.of(new TsLinterReport(this, "CSL syntax error", firstTokenRange(node, src), null));
        }

        var reportNode = selectReportNode(node, src, recoveryNode, unexpectedImportText, topLevelCslError);
        if (reportNode == null) {
            reportNode = node;
        }
        // An error anywhere inside a for-loop statement is moved onto that loop's cslForMarker
        // when one exists, overriding the node chosen above.
        var forMarker = enclosingForMarker(node);
        if (forMarker != null) {
            reportNode = forMarker;
        }

        return reportAt(node, reportNode, src);
    }

    /**
     * Handles ERROR nodes whose parent is source_file, where recovery can swallow a whole block
     * into one node. The text is scanned first for a value-less constant assignment, then for
     * mismatched src/begin/end markers; null means neither was found.
     */
    private @Nullable List<TsLinterReport> collapsedRecoveryReports(final CslNode node, final String src) {
        if (!node.isType("ERROR") || node.getParent() == null || !node.getParent().isType("source_file")) {
            return null;
        }

        // Node byte offsets are twice the character offsets
        int nodeStart = node.getStartByte() / 2;
        String text = node.getText(src);
        TSRange malformedAssignment = malformedConstAssignmentRange(src, text, nodeStart);
        if (malformedAssignment != null) {
            return List.of(new TsLinterReport(this, "CSL syntax error", malformedAssignment, null));
        }

        List<TSRange> missingMarkerRanges = missingBlockMarkerRanges(src, text, nodeStart);
        if (missingMarkerRanges.isEmpty()) {
            return null;
        }

        return missingMarkerRanges.stream()
            .map(range -> new TsLinterReport(this, "CSL syntax error", range, null))
            .toList();
    }

    /**
     * Scans the lines after the "#+const" line and before the first "#+begin" that follows it. It
     * returns a one-character range on the "=" of the first line where only blanks lie between "="
     * and the next ";". For "x = ;" the "=" is at index 2 and the text between is a single space.
     */
    private static @Nullable TSRange malformedConstAssignmentRange(final String src, final String text, final int nodeStart) {
        int constMarker = text.indexOf("#+const");
        // Searching from constMarker keeps only a "#+begin" that follows the const marker; a
        // negative constMarker is rejected on the next line.
        int beginMarker = text.indexOf("#+begin", constMarker);
        if (constMarker < 0 || beginMarker < 0) {
            return null;
        }

        // Look for an assignment without a value ("name = ;") between #+const and #+begin
        int lineStart = text.indexOf('\n', constMarker);
        while (lineStart >= 0 && lineStart < beginMarker) {
            int lineEnd = text.indexOf('\n', lineStart + 1);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String line = text.substring(lineStart + 1, lineEnd);
            int equals = line.indexOf('=');
            int semicolon = line.indexOf(';', equals + 1);
            if (equals >= 0 && semicolon >= 0 && line.substring(equals + 1, semicolon).isBlank()) {
                // Maps the line-relative "=" index back to a character offset in src: node start,
                // plus the newline position, plus one, plus the index.
                int offset = nodeStart + lineStart + 1 + equals;
                return rangeAt(src, offset, offset + 1);
            }
            // lineEnd is the next newline or the text end, so the next pass starts at that
            // newline.
            lineStart = lineEnd;
        }
        return null;
    }

    /**
     * Needs at least two "#+src" markers. For the first, an "#+end" found before any "#+begin"
     * means the begin is absent, and both the src and end markers are flagged. For the second, a
     * "#+begin" with no later "#+end" flags the last non-blank line after that begin, where the
     * end marker belongs. Zero to three ranges result.
     */
    private static List<TSRange> missingBlockMarkerRanges(final String src, final String text, final int nodeStart) {
        int firstSrc = text.indexOf("#+src");
        int secondSrc = firstSrc < 0 ? -1 : text.indexOf("#+src", firstSrc + "#+src".length());
        if (secondSrc < 0) {
            return List.of();
        }

        List<TSRange> ranges = new ArrayList<>();
        int firstBegin = text.indexOf("#+begin", firstSrc);
        int firstEnd = text.indexOf("#+end", firstSrc);
        if (firstEnd >= 0 && (firstBegin < 0 || firstEnd < firstBegin)) {
            ranges.add(rangeAt(src, nodeStart + firstSrc, nodeStart + firstSrc + "#+src".length()));
            ranges.add(rangeAt(src, nodeStart + firstEnd, nodeStart + firstEnd + "#+end".length()));
        }

        int secondBegin = text.indexOf("#+begin", secondSrc);
        // The end is searched only from the second begin onward, so an end that belongs to the
        // first block is not counted here.
        int secondEnd = secondBegin < 0 ? -1 : text.indexOf("#+end", secondBegin);
        if (secondBegin >= 0 && secondEnd < 0) {
            TSRange lastBodyLine = lastNonBlankLineRange(src, text, nodeStart, secondBegin + "#+begin".length());
            if (lastBodyLine != null) {
                ranges.add(lastBodyLine);
            }
        }

        return ranges;
    }

    /**
     * Walks lines backward from the end of text while the line end lies past "after", trimming
     * leading and trailing whitespace. The first line with content gives its trimmed span mapped
     * to src offsets; null when every such line is blank.
     */
    private static @Nullable TSRange lastNonBlankLineRange(final String src, final String text, final int nodeStart, final int after) {
        int lineEnd = text.length();
        while (lineEnd > after) {
            int lineStart = text.lastIndexOf('\n', lineEnd - 1) + 1;
            String line = text.substring(lineStart, lineEnd);
            int first = 0;
            while (first < line.length() && Character.isWhitespace(line.charAt(first))) {
                first++;
            }
            int last = line.length();
            while (last > first && Character.isWhitespace(line.charAt(last - 1))) {
                last--;
            }
            if (first < last) {
                return rangeAt(src, nodeStart + lineStart + first, nodeStart + lineStart + last);
            }
            // Moves the end onto the newline before this line to step back one line; the clamp at
            // 0 ends the loop at the start of text.
            lineEnd = Math.max(0, lineStart - 1);
        }
        return null;
    }

    /**
     * Takes character offsets into src and doubles them into the byte offsets the tree uses.
     */
    private static TSRange rangeAt(final String src, final int startOffset, final int endOffset) {
        return new TSRange(
            pointAt(src, startOffset),
            pointAt(src, endOffset),
            startOffset * 2,
            endOffset * 2);
    }

    /**
     * Counts newlines before offset to get the row and doubles the distance from the last line
     * start to get a byte column. For example, offset 7 in "ab\ncdefgh" gives row 1, column 8.
     * Each call rescans src from its start.
     */
    private static TSPoint pointAt(final String src, final int offset) {
        int row = 0;
        int lineStart = 0;
        for (int i = 0; i < offset; i++) {
            if (src.charAt(i) == '\n') {
                row++;
                lineStart = i + 1;
            }
        }
        return new TSPoint(row, (offset - lineStart) * 2);
    }

    /**
     * Chooses the span to underline. A "{{" opening gives just those two characters unless the
     * error is an empty injection. A multi-line node narrows to its first child, or to its own
     * first line when it has no children. A single-line node is reported whole.
     */
    private List<TsLinterReport> reportAt(final CslNode syntaxNode, final CslNode reportNode, final String src) {
        if (!syntaxNode.isType("csl_inject_EmptyExpr") && reportNode.getText(src).startsWith("{{")) {
            return List.of(new TsLinterReport(this, "CSL syntax error", firstLineRange(reportNode, "{{".length()), null));
        }

        int lineLength = reportNode.getText(src).indexOf('\n');
        CslNode selectedNode = reportNode;
        if (lineLength >= 0) {
            // The first child is not checked again for spanning several lines.
            CslNode firstChild = firstChild(selectedNode);
            if (firstChild == selectedNode) {
                return List.of(new TsLinterReport(this, "CSL syntax error", firstLineRange(selectedNode, lineLength), null));
            }
            selectedNode = firstChild;
        }
        return List.of(new TsLinterReport(this, "CSL syntax error", selectedNode, null));
    }

    /**
     * A csl_ node counts as the recovery point when it carries the error flag but none of its
     * children do and no descendant is an ERROR, empty injection or missing node, so only the
     * deepest such node reports. An import with trailing text always counts.
     */
    private static boolean isRecoveryNode(final CslNode node, final boolean unexpectedImportText) {
        return unexpectedImportText
            || node.getType().startsWith("csl_") && node.hasError() && !hasErrorChild(node) && !hasExplicitSyntaxDescendant(node);
    }

    /**
     * Reports only error-like nodes that are either within a csl_ construct or are ERROR nodes
     * whose text looks like CSL, so errors in plain SQL are left to other rules.
     */
    private static boolean shouldReportSyntaxNode(final CslNode node, final boolean explicitSyntaxNode,
        final boolean recoveryNode, final boolean topLevelCslError) {
        return (explicitSyntaxNode || recoveryNode)
            && (isInsideCslConstruct(node) || topLevelCslError);
    }

    private static @Nullable CslNode selectReportNode(
        final CslNode node,
        final String src,
        final boolean recoveryNode,
        final boolean unexpectedImportText,
        final boolean topLevelCslError) {
        // Precedence makes this "missing, or zero-width recovery node". Such nodes have no text to
        // mark, so the previous sibling is used, falling back to the node itself when it is first
        // or has no parent.
        if (node.isMissing() || recoveryNode && node.getStartByte() == node.getEndByte()) {
            return previousSibling(node);
        }
        if (unexpectedImportText) {
            // May be null when the import has no path; syntaxReport then falls back to the node.
            return node.getField("path");
        }
        if (recoveryNode) {
            // A recovery node is marked on its last child, or on itself when it has none.
            return lastChild(node);
        }
        return topLevelCslError ? cslTokenOrSelf(node, src) : node;
    }

    private static @Nullable CslNode enclosingForMarker(final CslNode node) {
        var forLoop = TreeNavigator.findParentOfType(node, "csl_BlockForLoop_Statement");
        return forLoop == null ? null : forLoop.getFirstChildByType("cslForMarker");
    }

    private static boolean isExplicitSyntaxNode(final CslNode node) {
        return node.isType("ERROR")
            || node.isType("csl_inject_EmptyExpr")
            || node.isMissing();
    }

    private static boolean hasErrorChild(final CslNode node) {
        for (CslNode child : node.getAllChildren()) {
            if (child.hasError()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasExplicitSyntaxDescendant(final CslNode node) {
        for (CslNode child : node.getAllChildren()) {
            if (isExplicitSyntaxNode(child) || hasExplicitSyntaxDescendant(child)) {
                return true;
            }
        }
        return false;
    }

    // An end marker error that follows an earlier if/for marker error is a consequence of that error
    private static boolean isCascadingEndMarker(final CslNode node) {
        // Only an ERROR with an end marker somewhere beneath it, and a parent whose children can
        // be searched, qualifies.
        if (!node.isType("ERROR") || !containsDescendant(node, "cslEndMarker") || node.getParent() == null) {
            return false;
        }

        // Scans siblings in order and stops at the node itself, so only ERROR siblings that come
        // before it count.
        for (CslNode sibling : node.getParent().getAllChildren()) {
            if (sibling == node) {
                return false;
            }
            if (sibling.isType("ERROR")
                && (containsDescendant(sibling, "cslIfMarker") || containsDescendant(sibling, "cslForMarker"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive search over all descendants, not counting the node itself.
     */
    private static boolean containsDescendant(final CslNode node, final String type) {
        for (CslNode child : node.getAllChildren()) {
            if (child.isType(type) || containsDescendant(child, type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean looksLikeTopLevelCslError(final CslNode node, final String src) {
        if (!node.isType("ERROR")) {
            return false;
        }
        String text = node.getText(src);
        return text.contains("#+") || text.contains("{{");
    }

    private static boolean hasUnexpectedTrailingText(final CslNode node, final String src) {
        // Takes the rest of the node's source line after its end, using the end byte halved as the
        // character offset. Text other than a "--" comment counts: " x -- note" trims to "x --
        // note" and returns true, while " -- note" returns false.
        int start = node.getEndByte() / 2;
        int end = src.indexOf('\n', start);
        String trailing = src.substring(start, end < 0 ? src.length() : end).trim();
        return !trailing.isEmpty() && !trailing.startsWith("--");
    }

    /**
     * Walks from the node up through its ancestors. The first csl_ type on the way means true, but
     * reaching a node that is its parent's "sql" field means false, so SQL embedded in a CSL
     * construct is not treated as CSL. Package-private so TsLinterRule_SyntaxError can take the
     * other side of the split.
     */
    static boolean isInsideCslConstruct(final CslNode node) {
        for (CslNode current = node; current != null; current = current.getParent()) {
            if (current.getType().startsWith("csl_")) {
                return true;
            }
            CslNode parent = current.getParent();
            if (parent != null && parent.getField("sql") == current) {
                return false;
            }
        }
        return false;
    }

    private static CslNode previousSibling(final CslNode node) {
        CslNode parent = node.getParent();
        if (parent == null) {
            return node;
        }
        int index = parent.getAllChildren().indexOf(node);
        return index > 0 ? parent.getAllChildren().get(index - 1) : node;
    }

    private static CslNode lastChild(final CslNode node) {
        return node.getAllChildren().isEmpty() ? node : node.getAllChildren().getLast();
    }

    private static CslNode firstChild(final CslNode node) {
        return node.getAllChildren().isEmpty() ? node : node.getAllChildren().getFirst();
    }

    /**
     * At each level, descends into the first child whose text holds "#+" or "{{", or that yields a
     * deeper match, and returns the deepest such node. With no match it returns the node itself,
     * so an ERROR span narrows to the CSL token inside it.
     */
    private static CslNode cslTokenOrSelf(final CslNode node, final String src) {
        for (CslNode child : node.getAllChildren()) {
            CslNode candidate = cslTokenOrSelf(child, src);
            if (candidate != child || child.getText(src).contains("#+") || child.getText(src).contains("{{")) {
                return candidate;
            }
        }
        return node;
    }

    /**
     * Starts at the node and spans lineLength characters on the same row; columns and bytes grow
     * by two per character.
     */
    private static TSRange firstLineRange(final CslNode node, final int lineLength) {
        TSPoint start = node.getStartPoint();
        TSPoint end = new TSPoint(start.row, start.column + lineLength * 2);
        return new TSRange(start, end, node.getStartByte(), node.getStartByte() + lineLength * 2);
    }

    private static TSRange firstTokenRange(final CslNode node, final String src) {
        // Counts non-whitespace characters from the node's character start in src, so the token
        // may run past the node's end.
        String text = src.substring(node.getStartByte() / 2);
        int length = 0;
        while (length < text.length() && !Character.isWhitespace(text.charAt(length))) {
            length++;
        }
        return firstLineRange(node, length);
    }

    private static boolean startsWithDirective(final CslNode node, final String src) {
        // Compares the raw source at the node's start, halving the byte offset to get a character
        // index.
        int start = node.getStartByte() / 2;
        return start + "#+".length() <= src.length() && src.startsWith("#+", start);
    }
}
