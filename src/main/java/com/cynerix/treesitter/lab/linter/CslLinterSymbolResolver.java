/*
 * Maps syntax nodes to the symbol references they make and resolves those names against ontology
 * blocks and constants. referenceNode picks the node that names a symbol, and symbolName and
 * packageName split it into a member and an optional package alias. The resolve methods then
 * search the current package's files, or, for qualified names, only the public names in files of
 * the matching imports. isLexicallyBound tells when a name is bound by an enclosing loop or block
 * parameter instead. Without an AcslContext, unqualified lookups fall back to indexing the parsed
 * tree itself.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslConstant;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

final class CslLinterSymbolResolver {

    /**
     * Headers and import aliases whose direct Identifier children declare a name rather than refer
     * to one.
     */
    private static final Set<String> DECLARATION_PARENTS = Set.of(
            "csl_SrcBlock_header",
            "csl_TestBlock_header",
            "csl_MacroBlock_header",
            "csl_ImportAlias"
    );

    private CslLinterSymbolResolver() {
    }

    /**
     * Returns the node naming a referenced symbol, or null. A call yields its name field, so a
     * Qualident or Identifier that is itself a call name gives null here and the call is counted
     * once. A Qualident is taken whole, which is why its Identifier parts are rejected below.
     */
    @Nullable
    static CslNode referenceNode(CslNode node) {
        if (node.isType("csl_CallExpr")) {
            return node.getField("name");
        }
        if (node.isType("csl_Qualident")) {
            return isCallName(node) ? null : node;
        }
        if (node.isType("csl_Identifier") && node.getParent() != null) {
            var parent = node.getParent();
            return isReferenceIdentifier(node, parent) ? node : null;
        }
        return null;
    }

    /**
     * Rejects identifiers in binding positions: call names, declaration headers, assignment
     * targets, named arguments, map keys, and a for-loop's index or value. The final return is
     * false only when the node is the index or value field of a csl_BlockForLoop_Statement.
     */
    private static boolean isReferenceIdentifier(CslNode node, CslNode parent) {
        if (parent.isType("csl_Qualident") || isCallName(node) || DECLARATION_PARENTS.contains(parent.getType())) {
            return false;
        }
        if (isNodeField(node, "name") && (parent.isType("csl_AssignStmt") || parent.isType("csl_Argument"))) {
            return false;
        }
        if (isNodeField(node, "key") && parent.isType("csl_MapLiteralKeyValue")) {
            return false;
        }
        return (!isNodeField(node, "index") && !isNodeField(node, "value"))
                || !parent.isType("csl_BlockForLoop_Statement");
    }

    /**
     * An Identifier gives its whole text; other references give their right part, e.g. `pkg.fn`
     * gives `fn`. Callers treat null as nothing to resolve.
     */
    @Nullable
    static String symbolName(CslNode reference, String src) {
        if (reference.isType("csl_Identifier")) {
            return reference.getText(src);
        }
        return CslNode.getText(reference.getField("right"), src);
    }

    /**
     * The left part of a Qualident, e.g. `pkg` in `pkg.fn`; other references pass null to getText
     * and are treated as unqualified.
     */
    @Nullable
    static String packageName(CslNode reference, String src) {
        return CslNode.getText(reference.isType("csl_Qualident")
                ? reference.getField("left") : null, src);
    }

    /**
     * Points diagnostics at the member name of a qualified reference, falling back to the
     * reference when it has no right part.
     */
    static CslNode reportNode(CslNode reference) {
        var right = reference.isType("csl_Qualident") ? reference.getField("right") : null;
        return right == null ? reference : right;
    }

    /**
     * Unqualified names search the local files at any visibility; qualified names search the
     * alias's imported files and keep only names OntoCslUtils.isPublic accepts. Every match is
     * kept, so same-named blocks in several files give several entries.
     */
    static List<OntoCslBlock> resolveBlocks(CslNode reference, CslNode location, String src, @Nullable AcslContext context) {
        var symbolName = symbolName(reference, src);
        if (symbolName == null) {
            return List.of();
        }
        var packageName = packageName(reference, src);
        var files = packageName == null
                ? localFiles(location, src, context)
                : importedPackageFiles(packageName, context);
        var publicOnly = packageName != null;
        return files.stream()
                .flatMap(file -> file.getBlocks().stream())
                .filter(block -> symbolName.equals(block.name))
                .filter(block -> !publicOnly || OntoCslUtils.isPublic(block.name))
                .toList();
    }

    /**
     * Same lookup as resolveBlocks, applied to constants.
     */
    static List<OntoCslConstant> resolveConstants(CslNode reference, CslNode location, String src, @Nullable AcslContext context) {
        var symbolName = symbolName(reference, src);
        if (symbolName == null) {
            return List.of();
        }
        var packageName = packageName(reference, src);
        var files = packageName == null
                ? localFiles(location, src, context)
                : importedPackageFiles(packageName, context);
        var publicOnly = packageName != null;
        return files.stream()
                .flatMap(file -> file.getConstants().stream())
                .filter(constant -> symbolName.equals(constant.name))
                .filter(constant -> !publicOnly || OntoCslUtils.isPublic(constant.name))
                .toList();
    }

    /**
     * Adds block and constant matches; each of the two resolve calls gathers the file list again.
     */
    static int visibleCandidateCount(CslNode reference, CslNode location, String src, @Nullable AcslContext context) {
        return resolveBlocks(reference, location, src, context).size()
                + resolveConstants(reference, location, src, context).size();
    }

    /**
     * Walks up from the reference. A for-loop whose body holds it and binds the name returns true,
     * and the first enclosing src, test or macro block ends the walk with its parameter check, so
     * outer blocks are never consulted. Qualified names are never bound.
     */
    static boolean isLexicallyBound(CslNode reference, String src) {
        if (packageName(reference, src) != null) {
            return false;
        }
        var symbolName = symbolName(reference, src);
        if (symbolName == null) {
            return false;
        }
        var current = reference.getParent();
        while (current != null) {
            if (isLoopBinding(current, reference, symbolName, src)) {
                return true;
            }
            if (isBlockDeclaration(current)) {
                return hasParameter(current, symbolName, src);
            }
            current = current.getParent();
        }
        return false;
    }

    private static boolean isLoopBinding(CslNode current, CslNode reference, String symbolName, String src) {
        // The byte-range test keeps the loop header out of the binding's scope: only references
        // inside the body see the index or value.
        if (current.isType("csl_BlockForLoop_Statement") && isWithin(reference, current.getField("body"))) {
            return hasFieldText(current, "index", symbolName, src)
                    || hasFieldText(current, "value", symbolName, src);
        }
        return false;
    }

    private static boolean isBlockDeclaration(CslNode node) {
        return node.isType("csl_SrcBlock")
                || node.isType("csl_TestBlock")
                || node.isType("csl_MacroBlock");
    }

    /**
     * Reads parameters from the header child named after the block type, e.g. csl_SrcBlock_header
     * under csl_SrcBlock.
     */
    private static boolean hasParameter(CslNode declaration, String symbolName, String src) {
        return TreeNavigator.collect(
                declaration,
                TreeNavigator.Words.childOfType(declaration.getType() + "_header"),
                TreeNavigator.Words.childrenAtField("parameter")
        ).stream().anyMatch(parameter -> symbolName.equals(parameter.getText(src)));
    }

    /**
     * Unlike resolveBlocks and resolveConstants, this applies no public filter, so private matches
     * count too; unqualified references give 0.
     */
    static int importedCandidateCountIncludingPrivate(CslNode reference, String src, @Nullable AcslContext context) {
        var packageName = packageName(reference, src);
        var symbolName = symbolName(reference, src);
        if (packageName == null || symbolName == null) {
            return 0;
        }
        var files = importedPackageFiles(packageName, context);
        var blocks = files.stream()
                .mapToInt(file -> (int) file.getBlocks().stream()
                        .filter(block -> symbolName.equals(block.name))
                        .count())
                .sum();
        var constants = files.stream()
                .mapToInt(file -> (int) file.getConstants().stream()
                        .filter(constant -> symbolName.equals(constant.name))
                        .count())
                .sum();
        return blocks + constants;
    }

    /**
     * The current file comes first, followed by each resolvable file of its directory not already
     * listed. A missing directory id or directory leaves only the current file. Needs non-null
     * context and context.thisFile.
     */
    static List<OntoAssetFile> currentPackageFiles(AcslContext context) {
        List<OntoAssetFile> result = new ArrayList<>();
        result.add(context.thisFile);
        if (context.thisFile.getParendDirId() == null) {
            return result;
        }
        var thisDir = context.ontoCslIndex.getDirectoryOrNull(context.thisFile.getParendDirId());
        if (thisDir == null) {
            return result;
        }
        thisDir.files.stream()
                .map(context::resolveFile)
                .filter(file -> file != null && !result.contains(file))
                .forEach(result::add);
        return result;
    }

    /**
     * Takes imports whose alias equals packageName, skips std imports, and resolves each path to
     * directories and then files, dropping unresolved files and duplicates. No context or current
     * file gives an empty list.
     */
    static List<OntoAssetFile> importedPackageFiles(String packageName, @Nullable AcslContext context) {
        if (context == null || context.thisFile == null) {
            return List.of();
        }
        return context.thisFile.getImports().stream()
                .filter(i -> packageName.equals(i.alias))
                .filter(i -> !OntoCslUtils.isStdImport(i.path))
                .flatMap(i -> OntoCslUtils.resolveImports(context, i.path).stream())
                .flatMap(directory -> directory.files.stream())
                .map(context::resolveFile)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Without an index context, builds a one-off OntoAssetFile from the parsed tree of src so
     * unqualified names can still match this source's own declarations.
     */
    private static List<OntoAssetFile> localFiles(CslNode location, String src, @Nullable AcslContext context) {
        if (context != null && context.thisFile != null) {
            return currentPackageFiles(context);
        }
        var root = TreeNavigator.findRoot(location);
        if (root == null) {
            return List.of();
        }
        var file = new OntoAssetFile("current", "current.sql");
        OntoCslUtils.understandCodeFile(src, root, file);
        return List.of(file);
    }

    /**
     * True when the node is in the name field of a csl_CallExpr parent.
     */
    private static boolean isCallName(CslNode node) {
        return TreeNavigator.navigate(
                node,
                TreeNavigator.Words.isField("name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("csl_CallExpr")
        ) != null;
    }

    /**
     * Finds the node among its parent's children by identity and checks the field name at that
     * index.
     */
    private static boolean isNodeField(CslNode node, String fieldName) {
        var parent = node.getParent();
        if (parent == null) {
            return false;
        }
        for (var i = 0; i < parent.getAllChildren().size(); i++) {
            if (parent.getAllChildren().get(i) == node && fieldName.equals(parent.getFieldName(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasFieldText(CslNode node, String fieldName, String expected, String src) {
        return expected.equals(CslNode.getText(node.getField(fieldName), src));
    }

    /**
     * Byte-range containment; a null parent contains nothing.
     */
    private static boolean isWithin(CslNode node, @Nullable CslNode parent) {
        return parent != null
                && node.getStartByte() >= parent.getStartByte()
                && node.getEndByte() <= parent.getEndByte();
    }
}
