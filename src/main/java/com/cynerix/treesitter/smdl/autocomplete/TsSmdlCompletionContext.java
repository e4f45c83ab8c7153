/*
 * Holds the inputs of one completion request and lazily computes the derived facts the rules ask
 * for: the incomplete entity header, the completion block and its header, the parent block and its
 * header, and the attribute context. Each cached value has a paired loaded flag, so a null result
 * is cached as well instead of being recomputed. The getters build on one another; for example,
 * parentHeader calls parentBlock, which calls completionBlock, so callers may use them in any
 * order. The caches are unsynchronized mutable fields.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

public final class TsSmdlCompletionContext {
    private final String src;
    private final CslNode node;
    private final int cursorPosition;
    private final OntologySmdlProject project;
    private TsSmdlIncompleteEntityHeader incompleteEntityHeader;
    private boolean incompleteEntityHeaderLoaded;
    private CslNode completionBlock;
    private boolean completionBlockLoaded;
    private SmdlCstUtils.BlockHeader header;
    private boolean headerLoaded;
    private CslNode parentBlock;
    private boolean parentBlockLoaded;
    private SmdlCstUtils.BlockHeader parentHeader;
    private boolean parentHeaderLoaded;
    private TsSmdlAttributeContext attribute;
    private boolean attributeLoaded;

    public TsSmdlCompletionContext(String src, CslNode node, int cursorPosition, OntologySmdlProject project) {
        this.src = src;
        this.node = node;
        this.cursorPosition = cursorPosition;
        this.project = project;
    }

    String src() { return src; }

    CslNode node() { return node; }

    int cursorPosition() { return cursorPosition; }

    OntologySmdlProject project() { return project; }

    boolean hasIncompleteEntityHeader() {
        return incompleteEntityHeader() != null;
    }

    boolean isIncompleteDomainEntityHeader() {
        var incompleteHeader = incompleteEntityHeader();
        return incompleteHeader != null && incompleteHeader.inDomainEntityParent();
    }

    boolean hasIncompleteEntityHeaderDanglingQuote() {
        var incompleteHeader = incompleteEntityHeader();
        return incompleteHeader != null && incompleteHeader.danglingQuote();
    }

    /**
     * Root-level completions apply only when no incomplete entity header or domain template value
     * was detected. In addition, the node must either be the first word of a top-level block or
     * have no completion block found at all.
     */
    boolean isRootBlockContext() {
        return !hasIncompleteEntityHeader() &&
                !isIncompleteDomainTemplateValue() &&
                (TsSmdlCompletionNavigation.isTopLevelFirstIdentifier(this) || completionBlock() == null);
    }

    boolean isIncompleteDomainTemplateValue() {
        return TsSmdlAttributeContexts.isIncompleteDomainTemplateValue(this);
    }

    CslNode completionBlock() {
        if (!completionBlockLoaded) {
            completionBlock = TsSmdlCompletionNavigation.findCompletionBlock(this);
            completionBlockLoaded = true;
        }
        return completionBlock;
    }

    /**
     * The header is null whenever no completion block could be found.
     */
    SmdlCstUtils.BlockHeader header() {
        if (!headerLoaded) {
            var block = completionBlock();
            header = block == null ? null : SmdlCstUtils.readBlockHeader(block, src);
            headerLoaded = true;
        }
        return header;
    }

    CslNode parentBlock() {
        if (!parentBlockLoaded) {
            parentBlock = TsSmdlCompletionNavigation.findParentBlock(completionBlock());
            parentBlockLoaded = true;
        }
        return parentBlock;
    }

    SmdlCstUtils.BlockHeader parentHeader() {
        if (!parentHeaderLoaded) {
            var block = parentBlock();
            parentHeader = block == null ? null : SmdlCstUtils.readBlockHeader(block, src);
            parentHeaderLoaded = true;
        }
        return parentHeader;
    }

    boolean isInHeader() {
        var block = completionBlock();
        return block != null && TsSmdlCompletionNavigation.isInHeader(node, block);
    }

    TsSmdlAttributeContext attribute() {
        if (!attributeLoaded) {
            attribute = TsSmdlAttributeContexts.find(this);
            attributeLoaded = true;
        }
        return attribute;
    }

    /**
     * True when an "=" but no "[" appears between the attribute start and the cursor, meaning the
     * value has started but no list has been opened. For example, `tags = ` gives true and `tags =
     * [a` gives false. A cursor at or before the start gives false.
     */
    boolean isCursorBeforeList(CslNode attrNode) {
        int start = attrNode.getStartChar();
        int end = Math.min(cursorPosition, src.length());
        if (end <= start) return false;
        var fragment = src.substring(start, end);
        return fragment.contains("=") && !fragment.contains("[");
    }

    /**
     * Purely structural: it checks that the node lies inside the value expression of its nearest
     * enclosing attribute, whatever the cursor position.
     */
    boolean isInAttributeValue(CslNode targetNode) {
        var attr = TreeNavigator.findParentOfType(targetNode, "attribute");
        if (attr == null) return false;

        var exprNode = attr.getFirstChildByType("expression");
        return exprNode != null && TsSmdlCompletionNavigation.isDescendant(targetNode, exprNode);
    }

    private TsSmdlIncompleteEntityHeader incompleteEntityHeader() {
        if (!incompleteEntityHeaderLoaded) {
            incompleteEntityHeader = TsSmdlIncompleteEntityHeaders.find(this);
            incompleteEntityHeaderLoaded = true;
        }
        return incompleteEntityHeader;
    }
}
