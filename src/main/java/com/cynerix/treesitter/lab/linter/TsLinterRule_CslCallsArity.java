/*
 * Checks a CynerixScript call expression against the one declaration it resolves to and reports
 * wrong argument names or counts. getReports takes the block name and optional package qualifier
 * from the call's name node. It then gathers candidate parameter lists through collectSignatures,
 * from the context's current file, the parse tree or an imported package directory, and gives up
 * unless exactly one candidate exists. findArityError then checks named arguments, the total
 * count, and finally which parameters stay unfilled once named and positional arguments are
 * matched. A failure yields one report anchored on the block-name node.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Reports a block call whose arguments do not match the parameters of the called block.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslCallsArity
        extends TsCslContextAwareLinterRule {

    /**
     * Arity mismatches are reported as errors when the rule is created through this no-argument
     * constructor.
     */
    public TsLinterRule_CslCallsArity() {
        setSeverity(TsLinterSeverity.ERROR);
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, @Nullable final AcslContext context) {
        // Only csl_CallExpr nodes pass the type assertion. For any other node, or a call without a
        // name field, navigate yields null and the rule returns null rather than an empty list.
        var nameNode = TreeNavigator.navigate(
                node,
                TreeNavigator.Words.assertType("csl_CallExpr"),
                TreeNavigator.Words.childAtField("name")
        );
        if (nameNode == null) {
            return null;
        }

        var blockName = callBlockName(nameNode, src);
        if (blockName == null) {
            return null;
        }

        var packageName = callPackageName(nameNode, src);
        var signatures = collectSignatures(packageName, blockName, node, src, context);
        // No signature means the block could not be resolved, and several mean it is declared more
        // than once. Either way there is no single parameter list to compare against, so the call
        // is skipped.
        if (signatures.size() != 1) {
            return null;
        }

        // Only csl_Argument children under the arguments field count, in source order, which the
        // positional matching in collectSuppliedParameters depends on.
        var arguments = TreeNavigator.collect(
                node,
                TreeNavigator.Words.childAtField("arguments"),
                TreeNavigator.Words.childOfType("csl_Argument")
        );
        var error = findArityError(blockName, signatures.getFirst(), arguments, src);
        if (error == null) {
            return null;
        }
        return List.of(new TsLinterReport(this, error, callReportNode(nameNode), null));
    }

    @Nullable
    private static String findArityError(
            final String blockName,
            final List<String> parameters,
            final List<CslNode> arguments,
            final String src) {
        // Named-argument problems take precedence, so f(x=1, x=2, 3) reports the duplicate rather
        // than the surplus count.
        var namedArgumentError = findNamedArgumentError(blockName, parameters, arguments, src);
        if (namedArgumentError != null) {
            return namedArgumentError;
        }
        // With parameters [a, b] and three arguments of any kind, the message reads "expects 2
        // argument(s), got 3".
        if (arguments.size() > parameters.size()) {
            return "Block '" + blockName + "' expects " + parameters.size() + " argument(s), got " + arguments.size();
        }

        var suppliedParameters = collectSuppliedParameters(parameters, arguments, src);
        // Missing names keep declaration order; for example, parameters [a, b, c] with only b
        // supplied give "missing required argument(s): a, c".
        var missing = parameters.stream()
                .filter(parameter -> !suppliedParameters.contains(parameter))
                .toList();
        if (missing.isEmpty()) {
            return null;
        }
        return "Block '" + blockName + "' is missing required argument(s): "
                + String.join(", ", missing);
    }

    @Nullable
    private static String findNamedArgumentError(
            final String blockName,
            final List<String> parameters,
            final List<CslNode> arguments,
            final String src) {
        var suppliedNamedParameters = new LinkedHashSet<String>();
        for (var argument : arguments) {
            var argumentName = argument.getField("name");
            if (argumentName == null) {
                continue;
            }
            var parameterName = argumentName.getText(src);
            // The loop stops at the first problem in source order and tests repetition before
            // membership. With parameter a, the arguments a=1, a=2 report the duplicate at the
            // second a, while z=1 is reported as unknown at once.
            if (!suppliedNamedParameters.add(parameterName)) {
                return "Block '" + blockName + "' has duplicate argument: " + parameterName;
            }
            if (!parameters.contains(parameterName)) {
                return "Block '" + blockName + "' has unknown argument: " + parameterName;
            }
        }
        return null;
    }

    /**
     * A named argument claims its own name, and a positional one takes the next parameter not yet
     * claimed. With parameters [a, b, c] and arguments (b=1, 2, 3), b is claimed first, 2 takes a
     * at index 0, then index 1 skips b and 3 takes c, so nothing is missing.
     */
    private static Set<String> collectSuppliedParameters(
            final List<String> parameters,
            final List<CslNode> arguments,
            final String src) {
        var suppliedParameters = new LinkedHashSet<String>();
        int positionalIndex = 0;
        for (var argument : arguments) {
            var argumentName = argument.getField("name");
            if (argumentName != null) {
                suppliedParameters.add(argumentName.getText(src));
                continue;
            }
            // a positional argument fills the next parameter not already supplied
            while (positionalIndex < parameters.size()
                    && suppliedParameters.contains(parameters.get(positionalIndex))) {
                positionalIndex += 1;
            }
            // A positional argument past the end of the list adds nothing, and the index still
            // advances, so any later positional argument also lands past the end.
            if (positionalIndex < parameters.size()) {
                suppliedParameters.add(parameters.get(positionalIndex));
            }
            positionalIndex += 1;
        }
        return suppliedParameters;
    }

    @Nullable
    private static String callBlockName(final CslNode nameNode, final String src) {
        // A bare identifier names a block in the calling scope, and a qualified pkg.Block gives
        // only its right part here. Any other node shape yields null, so getReports skips the
        // call.
        if (nameNode.isType("csl_Identifier")) {
            return nameNode.getText(src);
        }
        if (!nameNode.isType("csl_Qualident")) {
            return null;
        }
        return CslNode.getText(nameNode.getField("right"), src);
    }

    @Nullable
    private static String callPackageName(final CslNode nameNode, final String src) {
        if (!nameNode.isType("csl_Qualident")) {
            return null;
        }
        return CslNode.getText(nameNode.getField("left"), src);
    }

    /**
     * A report on a qualified call covers only the block-name part, not the whole pkg.Block; if
     * the right field is absent, the whole name node is used.
     */
    private static CslNode callReportNode(final CslNode nameNode) {
        if (!nameNode.isType("csl_Qualident")) {
            return nameNode;
        }
        var right = nameNode.getField("right");
        return right == null ? nameNode : right;
    }

    private static List<List<String>> collectSignatures(
            @Nullable final String packageName,
            final String blockName,
            final CslNode node,
            final String src,
            @Nullable final AcslContext context) {
        // Unqualified calls use the blocks indexed for the context's current file, and the parse
        // tree is scanned from its root only when that context is absent.
        if (packageName == null) {
            if (context != null && context.thisFile != null) {
                return context.thisFile.getBlocks().stream()
                        .filter(block -> blockName.equals(block.name))
                        .map(block -> block.parameters)
                        .toList();
            }
            var root = TreeNavigator.findRoot(node);
            return root == null ? List.of() : collectLocalSignatures(root, blockName, src);
        }
        return collectImportedSignatures(packageName, blockName, context);
    }

    private static List<List<String>> collectImportedSignatures(
            final String packageName,
            final String blockName,
            @Nullable final AcslContext context) {
        if (context == null || context.thisFile == null) {
            return List.of();
        }
        // Standard-library imports are filtered out before the alias match is taken, so a
        // qualifier that names only a std import resolves to no signatures and the call is
        // skipped.
        var dirs = context.thisFile.getImports().stream()
                .filter(i -> packageName.equals(i.alias))
                .filter(i -> !OntoCslUtils.isStdImport(i.path))
                .findFirst()
                .map(i -> OntoCslUtils.resolveImports(context, i.path))
                .orElse(List.of());
        // A path resolving to no directory or to several is treated as unresolved, rather than
        // merging blocks from several directories.
        if (dirs.size() != 1) {
            return List.of();
        }
        // Every file of the directory is scanned, and files that resolveFile cannot load are
        // dropped. Only blocks accepted by OntoCslUtils.isPublic are kept.
        return dirs.getFirst().files.stream()
                .map(context::resolveFile)
                .filter(Objects::nonNull)
                .flatMap(f -> f.getBlocks().stream())
                .filter(b -> blockName.equals(b.name))
                .filter(b -> OntoCslUtils.isPublic(b.name))
                .map(b -> b.parameters)
                .toList();
    }

    private static List<List<String>> collectLocalSignatures(
            final CslNode root,
            final String blockName,
            final String src) {
        var result = new ArrayList<List<String>>();
        // Only direct children of the root of these three block types are scanned. Each header is
        // the child whose type is the block type plus _header, for example csl_SrcBlock_header.
        Stream.of("csl_SrcBlock", "csl_TestBlock", "csl_MacroBlock")
                .flatMap(type -> TreeNavigator.collect(
                        root,
                        TreeNavigator.Words.childOfType(type)
                ).stream())
                .forEach(block -> {
                    var declaredName = CslNode.getText(TreeNavigator.navigate(
                            block,
                            TreeNavigator.Words.childOfType(block.getType() + "_header"),
                            TreeNavigator.Words.childAtField("name")
                    ), src);
                    // Every declaration with the same name adds its own list, so a repeated name
                    // yields several signatures and the caller skips the call.
                    if (blockName.equals(declaredName)) {
                        result.add(declaredParameters(block, src));
                    }
                });
        return result;
    }

    private static List<String> declaredParameters(final CslNode block, final String src) {
        var header = TreeNavigator.navigate(block, TreeNavigator.Words.childOfType(block.getType() + "_header"));
        // A block without a header contributes an empty parameter list, so any named argument is
        // reported as unknown and any positional one as surplus.
        if (header == null) {
            return List.of();
        }
        // Parameters are the raw source text of each parameter field in declaration order, and
        // argument names are compared with them as exact strings.
        return header.getChildrenByFieldName("parameter").stream()
                .map(parameter -> parameter.getText(src))
                .toList();
    }
}
