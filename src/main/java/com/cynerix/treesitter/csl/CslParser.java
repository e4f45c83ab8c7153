/*
 * Parses CSL source with one native tree-sitter parser, converts the native tree into a CslNode
 * tree, and then parses embedded SQL sections with per-node SubParsers in the chosen dialect. The
 * first call to incrementalParse must pass a null edit on a fresh parser. Later calls pass the
 * edit, which is applied to the stored tree so it can be reused as the old tree. After each parse,
 * leading top-level notCslSentence children carry over their SQL and subparser from the previous
 * tree, the node cache is rebuilt, and subparsers no longer in use are closed. close releases the
 * tree, the parser and the remaining subparsers.
 */
package com.cynerix.treesitter.csl;

import com.cynerix.treesitter.TreeSitterException;
import com.cynerix.treesitter.jni.TSInputEdit;
import com.cynerix.treesitter.jni.TSLanguages;
import com.cynerix.treesitter.jni.TSParser;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.jni.TSTree;
import com.cynerix.treesitter.jni.TreeSitter;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class CslParser
    implements AutoCloseable
{
    /**
     * Key in a node's data map under which its SubParser is kept, so the SubParser can move to the
     * matching node of the next tree.
     */
    public static final String SUBPARSER = "subParser";
    
    /**
     * Shared by the CSL parse and every SubParser created here, so its language and included range
     * are set again before each CSL parse.
     */
    private final TSParser parser;

    private CslNode currentCslRootNode;
    /**
     * Passed to CslUtils.toCslNode on each parse; a fresh map is then filled from the new root, so
     * it only describes the latest tree.
     */
    private Map<Long, CslNode> cslCache;
    /**
     * Owned here: replaceTree closes the previous tree, and an incremental parse uses this tree as
     * its old tree.
     */
    private TSTree currentTree;
    /**
     * SubParsers used in the last sublanguage pass; the next pass closes the ones it does not
     * reuse.
     */
    private List<SubParser> subParsers = new ArrayList<>();
    private SqlDialect currentDialect;

    public CslParser()
    {
        this.parser = new TSParser();
    }

    /**
     * A null edit means a first full parse and is only allowed before any tree exists; a non-null
     * edit requires a previous parse. A null dialect skips SQL parsing, and the dialect is stored
     * for getOrCreateSubParser.
     */
    public void incrementalParse(String src, TSInputEdit edit, SqlDialect dialect)
    {
        this.currentDialect = dialect;
        if(edit != null) {
            // Clears any included range left on the shared parser, so the CSL parse covers the
            // whole source.
            TreeSitter.resetIncludedRange(parser.getPointer());
            if(this.currentTree == null) {
                throw new TreeSitterException("Shouldn't call parsing with edit when there were no first pass");
            }

            parser.setLanguage(TSLanguages.csl());
            // The edit must be applied to the old tree before reparsing, or its node positions
            // would not line up with the new src.
            TreeSitter.treeEdit(this.currentTree.getPointer(), edit);

            replaceTree(parser.parseString(src, this.currentTree));
            CslNode newCslNode = CslUtils.toCslNode(src, this.currentTree.getRootNode(), cslCache);
            // Compares old and new top-level children position by position, up to the shorter
            // list. Identical instances are skipped, and the first type mismatch ends the walk.
            // Example: old [notCsl A, csl_SrcBlock B] and new [notCsl A2, notCsl C] give A2 the
            // sql and subparser of A, then stop at B versus C.
            for(int i = 0; i < newCslNode.getChildren().size() && i < currentCslRootNode.getChildren().size(); ++i) {
                CslNode newChild = newCslNode.getChildren().get(i);
                CslNode curChild = currentCslRootNode.getChildren().get(i);
                if(newChild == curChild) {
                    continue;
                }

                if(!newChild.getType().equals(curChild.getType())) {
                    break;
                }

                // Carrying the subparser over lets parseSublanguages reuse it and parse the SQL
                // incrementally instead of creating a new one.
                if(newChild.getType().equals("notCslSentence")) {
                    newChild.replaceField("sql", curChild.getField("sql"));
                    newChild.putData(SUBPARSER, curChild.getData(SUBPARSER));
                }
            }
            this.currentCslRootNode = newCslNode;
            this.cslCache = new HashMap<>();
            CslUtils.fillCache(this.currentCslRootNode, this.cslCache);
            if(dialect != null) {
                parseSublanguages(src, this.currentCslRootNode, edit);
            }
        } else {
            // A second call without an edit is rejected; a full reparse needs a new CslParser.
            if(this.currentTree != null) {
                throw new TreeSitterException("First run should be on a fresh parser");
            }
            parser.setLanguage(TSLanguages.csl());
            TreeSitter.resetIncludedRange(parser.getPointer());

            replaceTree(parser.parseString(src, null));
            this.cslCache = new HashMap<>();
            this.currentCslRootNode = CslUtils.toCslNode(src, this.currentTree.getRootNode(), this.cslCache);
            CslUtils.fillCache(this.currentCslRootNode, this.cslCache);
            if(dialect != null) {
                parseSublanguages(src, this.currentCslRootNode, null);
            }
        }
    }

    /**
     * Closes the previous native tree before dropping it; passing null just closes it, which close
     * relies on.
     */
    private void replaceTree(TSTree newTree) {
        if(this.currentTree != null) {
            this.currentTree.close();
        }
        this.currentTree = newTree;
    }

    /**
     * The finally block runs even if parsing throws: it closes old subparsers not collected in
     * this pass and then swaps in the new list.
     */
    private void parseSublanguages(String src, CslNode node, TSInputEdit edit) {
        List<SubParser> newSubParsers = new ArrayList<>();
        try {
            parseSublanguages(src, node, edit, newSubParsers);
        } finally {
            subParsers.stream().filter(sp -> !newSubParsers.contains(sp)).forEach(SubParser::close);
            subParsers = newSubParsers;
        }
    }

    /**
     * notCslSentence nodes are parsed as SQL over their whole span into field sql, and traversal
     * still goes on into their children and field values. SrcBlock, TestBlock and MacroBlock nodes
     * have only their body parsed, and their subtrees are not visited.
     */
    private void parseSublanguages(String src, CslNode node, TSInputEdit edit, List<SubParser> subParsers) {
        if(node.isType("notCslSentence")) {
            SubParser subParser = getOrCreateSubParser(node);
            subParsers.add(subParser);
            // The edit is forwarded so a reused SubParser can reparse incrementally over the
            // node's span.
            node.replaceField("sql", subParser.incrementalParse(src, TSRange.startEnd(node), edit));
        } else if(isCslDeclWithBody(node)) {
            // A declaration without a body gets no sql field, and its children are not visited.
            if(!node.containsField("body")) {
                return;
            }

            if(isLlmSrcBlock(node, src)) {
                // LLM bodies are not SQL; leave the body unparsed.
                return;
            }

            SubParser subParser = getOrCreateSubParser(node);
            subParsers.add(subParser);
            node.replaceFieldBefore(
                    "body",
                    "sql",
                    subParser.incrementalParse(src, TSRange.startEnd(node.getField("body")), edit)
            );
            return;
        }

        for(CslNode child : node.getAllChildren()) {
            parseSublanguages(src, child, edit, subParsers);
        }
        for(Object child : node.getFields().values()) {
            if(child instanceof CslNode) {
                parseSublanguages(src, (CslNode)child, edit, subParsers);
            }
        }
    }

    @Nonnull
    private SubParser getOrCreateSubParser(CslNode node) {
        // Uses the subparser copied into the node by incrementalParse when present; otherwise it
        // creates one for the stored dialect, which is only reached with a non-null dialect.
        SubParser subParser = (SubParser)node.getData(SUBPARSER);
        if(subParser == null) {
            subParser = new SubParser(this.parser, currentDialect.toTsLanguage());
            node.putData(SUBPARSER, subParser);

        } else {
            node.putData("REUSING", "true");
        }
        return subParser;
    }

    private static boolean isCslDeclWithBody(CslNode node) {
        return node.isType("csl_SrcBlock") || node.isType("csl_TestBlock") || node.isType("csl_MacroBlock");
    }

    /**
     * Follows SrcBlock, then its header, then the srcType field, and compares that text to llm
     * ignoring case, so LLM and Llm also match.
     */
    private static boolean isLlmSrcBlock(CslNode node, String src) {
        CslNode srcType = TreeNavigator.navigate(
                node,
                TreeNavigator.Words.assertType("csl_SrcBlock"),
                TreeNavigator.Words.childOfType("csl_SrcBlock_header"),
                TreeNavigator.Words.childAtField("srcType")
        );
        return "llm".equalsIgnoreCase(CslNode.getText(srcType, src));
    }

    @Override
    public void close()
    {
        // Releases the tree before its parser, then the subparsers still in use.
        replaceTree(null);
        this.parser.close();
        for(SubParser subParser : subParsers) {
            subParser.close();
        }
    }

    public CslNode getCurrentCslRootNode() {
        return currentCslRootNode;
    }

    public void setCurrentCslRootNode(final CslNode currentCslRootNode) {
        this.currentCslRootNode = currentCslRootNode;
    }

    public Map<Long, CslNode> getCslCache() {
        return cslCache;
    }

    public void setCslCache(final Map<Long, CslNode> cslCache) {
        this.cslCache = cslCache;
    }
}
