/*
 * Lints calls to Run from the standard publication import. getReports first checks that a
 * csl_CallExpr names publication.Run, using isPublicationRun. It then maps each argument to a
 * role, by name or else by position. It reports when neither blocks nor packages is given, when
 * parallelism is not an integer literal from 1 to 32, and when a blocks item is not a block, names
 * a constant, or names a block without publication config. Unqualified items are resolved in the
 * current file's directory, or by parsing the source alone when no AcslContext is given; qualified
 * items are resolved in one imported directory.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Every report is built with this rule as its source, so all of them carry the rule's severity.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslStdPublicationRun extends TsCslContextAwareLinterRule {
    private static final String PUBLICATION = "publication";
    private static final String RUN = "Run";
    private static final String BLOCKS = "blocks";
    private static final String PACKAGES = "packages";
    private static final String PARALLELISM = "parallelism";

    /**
     * Both bounds are inclusive in isValidParallelism, so 1 and 32 pass while 0 and 33 are
     * reported.
     */
    private static final BigDecimal PARALLELISM_MIN = BigDecimal.ONE;
    private static final BigDecimal PARALLELISM_MAX = BigDecimal.valueOf(32);
    private static final String BLOCKS_AND_PACKAGES_ARE_NULL =
            "At least one of the parameters 'blocks' or 'packages' must be provided";
    private static final String BLOCKS_ONLY_BLOCKS_ARE_ALLOWED = "'blocks' parameter should contain only code blocks";
    /**
     * The %s receives the block name taken from the list item, for example 'load' for the item
     * pkg.load.
     */
    private static final String BLOCKS_ONLY_PUBLICATION_ARE_ALLOWED =
            "Code block '%s' must contain publication config in order to be executed";
    private static final String PARALLELISM_NOT_IN_RANGE =
            "'parallelism' parameter should only be an integer between 1 and 32";

    /**
     * Only this no-arg constructor sets ERROR here; the Lombok builder builds instances through
     * its own constructor, which does not run this line.
     */
    public TsLinterRule_CslStdPublicationRun() {
        super();
        setSeverity(TsLinterSeverity.ERROR);
    }

    /**
     * Runs on every node; navigate yields null when the node is not a csl_CallExpr, which ends the
     * check. Null rather than an empty list is returned when there is nothing to report, so
     * callers must handle null.
     */
    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, @Nullable final AcslContext context) {
        final var nameNode = TreeNavigator.navigate(
                node, TreeNavigator.Words.assertType("csl_CallExpr"), TreeNavigator.Words.childAtField(
                        "name"));
        if (nameNode != null && isPublicationRun(nameNode, src, context)) {
            final var arguments = TreeNavigator.collect(
                    node, TreeNavigator.Words.childAtField("arguments"),
                    TreeNavigator.Words.childOfType("csl_Argument"));
            final List<TsLinterReport> reports = new ArrayList<>();
            // The missing-argument report goes on the function name, for example on Run in
            // publication.Run(...), via callReportNode.
            if (!hasBlocksOrPackages(arguments, src)) {
                reports.add(
                        new TsLinterReport(
                                this, BLOCKS_AND_PACKAGES_ARE_NULL, callReportNode(
                                        nameNode), null));
            }
            // The index counts every argument, named or not, so in Run(parallelism=4, x) the
            // unnamed x sits at index 1 and gets the packages role.
            for (int i = 0; i < arguments.size(); i++) {
                final var argument = arguments.get(i);
                final var argumentRole = argumentRole(argument, i, src);
                final var value = argument.getField("value");
                // Arguments without a value field get no value checks, although they still count
                // for hasBlocksOrPackages.
                if (value != null) {
                    if (PARALLELISM.equals(argumentRole)) {
                        validateParallelism(value, reports, src);
                    } else if (BLOCKS.equals(argumentRole)) {
                        validateBlocks(value, reports, node, src, context);
                    }
                }
            }
            // An empty list becomes null, matching the non-matching branch below.
            return reports.isEmpty() ? null : reports;
        } else {
            return null;
        }
    }

    private void validateParallelism(final CslNode value, final List<TsLinterReport> reports, final String src) {
        if (!isValidParallelism(value, src)) {
            reports.add(
                    new TsLinterReport(
                            this, PARALLELISM_NOT_IN_RANGE, value, null));
        }
    }

    private void validateBlocks(
            final CslNode value,
            final List<TsLinterReport> reports,
            final CslNode callNode,
            final String src,
            @Nullable final AcslContext context) {
        // Only a literal list is accepted; a variable or call that yields a list is reported on
        // the whole value.
        if (!value.isType("csl_ListLiteral")) {
            reports.add(
                    new TsLinterReport(
                            this, BLOCKS_ONLY_BLOCKS_ARE_ALLOWED, value, null));
            return;
        }
        for (final var item : TreeNavigator.collect(
                value, TreeNavigator.Words.assertType("csl_ListLiteral"),
                TreeNavigator.Words.childrenAtField("item"))) {
            // Each item is checked on its own, so one bad item does not stop checks on the rest.
            validateBlockItem(item, reports, callNode, src, context);
        }
    }

    private void validateBlockItem(
            final CslNode item,
            final List<TsLinterReport> reports,
            final CslNode callNode,
            final String src,
            @Nullable final AcslContext context) {
        // A null name means the item is neither a plain identifier nor a qualified name, such as a
        // string or number literal.
        final var blockName = blockName(item, src);
        if (blockName == null) {
            reports.add(
                    new TsLinterReport(
                            this, BLOCKS_ONLY_BLOCKS_ARE_ALLOWED, item, null));
            return;
        }
        final var packageName = packageName(item, src);
        // Blocks and constants with the same name are gathered from the same scope, local or
        // imported, depending on whether the item is qualified.
        final List<OntoCslBlock> targets = collectTargets(packageName, blockName, callNode, src, context);
        final List<String> constantTargets = collectConstantTargets(packageName, blockName, callNode, src, context);
        // Only a single unambiguous target is checked
        if (targets.size() + constantTargets.size() != 1) {
            return;
        }
        // A lone constant match means the name refers to a value rather than a code block.
        if (!constantTargets.isEmpty()) {
            reports.add(
                    new TsLinterReport(
                            this, BLOCKS_ONLY_BLOCKS_ARE_ALLOWED, blockReportNode(
                                    item), null));
        } else if (!targets.get(0).isPublication) {
            // Reached only when exactly one block matched and it lacks publication config.
            reports.add(
                    new TsLinterReport(
                            this, BLOCKS_ONLY_PUBLICATION_ARE_ALLOWED.formatted(
                                    blockName), blockReportNode(
                                            item), null));
        }
    }

    @Nullable
    private static String argumentName(final CslNode argument, final String src) {
        // Gives the text of the argument's name field, which argumentRole prefers over position.
        return CslNode.getText(argument.getField("name"), src);
    }

    /**
     * Looks only at roles, so a blocks or packages argument counts even if its value is missing or
     * invalid.
     */
    private static boolean hasBlocksOrPackages(final List<CslNode> arguments, final String src) {
        for (int i = 0; i < arguments.size(); i++) {
            final var role = argumentRole(arguments.get(i), i, src);
            if (BLOCKS.equals(role) || PACKAGES.equals(role)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String argumentRole(final CslNode argument, final int positionalIndex, final String src) {
        // A name always wins, so a named argument never takes a positional role.
        final var name = argumentName(argument, src);
        if (name != null) {
            return name;
        }
        // Unnamed arguments are matched by their position in the call
        return switch (positionalIndex) {
            case 0 -> BLOCKS;
            case 1 -> PACKAGES;
            // The eighth argument is treated as parallelism when it is unnamed; positions 2 to 6
            // and above 7 get no role and are not validated.
            case 7 -> PARALLELISM;
            default -> null;
        };
    }

    /**
     * Only number literals qualify, so an identifier or expression holding a valid count is still
     * reported.
     */
    private static boolean isValidParallelism(final CslNode value, final String src) {
        if (!value.isType("csl_NumberLiteral")) {
            return false;
        }
        try {
            final var decimal = new BigDecimal(value.getText(src));
            // stripTrailingZeros lets "4.0" become 4 with scale 0 and pass; "2.5" keeps scale 1
            // and fails; "1E+1" has scale -1 and is the integer 10.
            final var isInteger = decimal.stripTrailingZeros().scale() <= 0;
            return isInteger && decimal.compareTo(PARALLELISM_MIN) >= 0 && decimal.compareTo(PARALLELISM_MAX) <= 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /**
     * The name must be a csl_Qualident whose right side is Run; a bare Run yields null and returns
     * false. With a known file, the left side must equal the alias of an import whose path is
     * exactly std.publication, so an alias pub makes pub.Run match. Without a file, only the
     * literal alias publication is accepted.
     */
    static boolean isPublicationRun(final CslNode nameNode, final String src, @Nullable final AcslContext context) {
        final var alias = CslNode.getText(
                TreeNavigator.navigate(
                        nameNode, TreeNavigator.Words.assertType("csl_Qualident"),
                        TreeNavigator.Words.childAtField("left")), src);
        final var function = CslNode.getText(
                TreeNavigator.navigate(
                        nameNode, TreeNavigator.Words.assertType("csl_Qualident"),
                        TreeNavigator.Words.childAtField("right")), src);
        if (!RUN.equals(function)) {
            return false;
        }
        if (context == null || context.thisFile == null) {
            return PUBLICATION.equals(alias);
        }
        return context.thisFile.getImports().stream()
                .anyMatch(i -> alias != null && alias.equals(i.alias) && isStdPublicationImport(i.path));
    }

    private static boolean isStdPublicationImport(final List<String> path) {
        // Exact list equality, so a longer path that starts with std and publication does not
        // match.
        return List.of("std", "publication").equals(path);
    }

    @Nullable
    private static String blockName(final CslNode item, final String src) {
        // A plain identifier is a local block name; for a qualified name, the right side is the
        // block and the left side is the package alias.
        if (item.isType("csl_Identifier")) {
            return item.getText(src);
        }
        return CslNode.getText(
                TreeNavigator.navigate(
                        item, TreeNavigator.Words.assertType("csl_Qualident"),
                        TreeNavigator.Words.childAtField("right")), src);
    }

    @Nullable
    private static String packageName(final CslNode item, final String src) {
        return CslNode.getText(
                TreeNavigator.navigate(
                        item, TreeNavigator.Words.assertType("csl_Qualident"),
                        TreeNavigator.Words.childAtField("left")), src);
    }

    /**
     * For a qualified item the report sits on the block name alone; any other item is reported as
     * a whole.
     */
    private static CslNode blockReportNode(final CslNode item) {
        final var right = TreeNavigator.navigate(
                item, TreeNavigator.Words.assertType("csl_Qualident"),
                TreeNavigator.Words.childAtField("right"));
        return right == null ? item : right;
    }

    private static CslNode callReportNode(final CslNode nameNode) {
        final var right = TreeNavigator.navigate(
                nameNode, TreeNavigator.Words.assertType("csl_Qualident"),
                TreeNavigator.Words.childAtField("right"));
        return right == null ? nameNode : right;
    }

    private static List<OntoCslBlock> collectTargets(
            @Nullable final String packageName,
            final String blockName,
            final CslNode node,
            final String src,
            @Nullable final AcslContext context) {
        // No package part means the block is looked up locally; otherwise it is looked up through
        // imports.
        if (packageName == null) {
            return collectLocalTargets(blockName, node, src, context);
        }
        return collectImportedTargets(packageName, blockName, context);
    }

    private static List<String> collectConstantTargets(
            @Nullable final String packageName,
            final String blockName,
            final CslNode node,
            final String src,
            @Nullable final AcslContext context) {
        if (packageName == null) {
            return collectLocalConstantTargets(blockName, node, src, context);
        }
        return collectImportedConstantTargets(packageName, blockName, context);
    }

    private static List<OntoCslBlock> collectLocalTargets(
            final String blockName, final CslNode node, final String src, @Nullable final AcslContext context) {
        // With a known file, every file in its directory is searched, and private blocks are
        // included because publicOnly is false.
        if (context != null && context.thisFile != null) {
            return collectBlockTargets(currentPackageFiles(context), blockName, false);
        }
        final var root = TreeNavigator.findRoot(node);
        if (root == null) {
            return List.of();
        }
        // Without context, the current tree is turned into a temporary OntoAssetFile so that its
        // blocks can be listed.
        final var file = new OntoAssetFile("current", "current.sql");
        OntoCslUtils.understandCodeFile(src, root, file);
        return collectBlockTargets(List.of(file), blockName, false);
    }

    /**
     * Mirrors collectLocalTargets for constants; without context it parses the source again, so
     * each item parses it twice.
     */
    private static List<String> collectLocalConstantTargets(
            final String blockName, final CslNode node, final String src, @Nullable final AcslContext context) {
        if (context != null && context.thisFile != null) {
            return collectConstantTargets(currentPackageFiles(context), blockName, false);
        }
        final var root = TreeNavigator.findRoot(node);
        if (root == null) {
            return List.of();
        }
        final var file = new OntoAssetFile("current", "current.sql");
        OntoCslUtils.understandCodeFile(src, root, file);
        return collectConstantTargets(List.of(file), blockName, false);
    }

    private static List<OntoAssetFile> currentPackageFiles(final AcslContext context) {
        // With no parent directory, or none found in the index, only the current file is searched;
        // files that resolveFile cannot resolve are dropped.
        if (context.thisFile.getParendDirId() == null) {
            return List.of(context.thisFile);
        }
        final @Nullable OntoDirectory thisDir = context.ontoCslIndex.getDirectoryOrNull(
                context.thisFile.getParendDirId());
        if (thisDir == null) {
            return List.of(context.thisFile);
        }
        return thisDir.files.stream()
                .map(context::resolveFile)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * The alias must match exactly one non-std import, and that import must resolve to exactly one
     * directory. Otherwise the result is empty, the item has no single target, and it is skipped.
     * Only public blocks of that directory are returned.
     */
    private static List<OntoCslBlock> collectImportedTargets(
            final String packageName, final String blockName, @Nullable final AcslContext context) {
        if (context == null || context.thisFile == null) {
            return List.of();
        }
        final var importedDirs = context.thisFile.getImports().stream()
                .filter(i -> packageName.equals(i.alias))
                .filter(i -> !OntoCslUtils.isStdImport(i.path))
                .map(i -> OntoCslUtils.resolveImports(context, i.path))
                .toList();
        if (importedDirs.size() != 1) {
            return List.of();
        }
        final var dirs = importedDirs.get(0);
        if (dirs.size() != 1) {
            return List.of();
        }
        return dirs.get(0).files.stream()
                .map(context::resolveFile)
                .filter(Objects::nonNull)
                .flatMap(file -> collectBlockTargets(List.of(file), blockName, true).stream())
                .toList();
    }

    /**
     * Uses the same single-import and single-directory rules as collectImportedTargets, so blocks
     * and constants are looked up in the same scope.
     */
    private static List<String> collectImportedConstantTargets(
            final String packageName, final String blockName, @Nullable final AcslContext context) {
        if (context == null || context.thisFile == null) {
            return List.of();
        }
        final var importedDirs = context.thisFile.getImports().stream()
                .filter(i -> packageName.equals(i.alias))
                .filter(i -> !OntoCslUtils.isStdImport(i.path))
                .map(i -> OntoCslUtils.resolveImports(context, i.path))
                .toList();
        if (importedDirs.size() != 1) {
            return List.of();
        }
        final var dirs = importedDirs.get(0);
        if (dirs.size() != 1) {
            return List.of();
        }
        return dirs.get(0).files.stream()
                .map(context::resolveFile)
                .filter(Objects::nonNull)
                .flatMap(file -> collectConstantTargets(List.of(file), blockName, true).stream())
                .toList();
    }

    /**
     * publicOnly is true only for imported lookups, where OntoCslUtils.isPublic decides by the
     * block name.
     */
    private static List<OntoCslBlock> collectBlockTargets(
            final List<OntoAssetFile> files, final String blockName, final boolean publicOnly) {
        return files.stream()
                .flatMap(file -> file.getBlocks().stream())
                .filter(block -> blockName.equals(block.name))
                .filter(block -> !publicOnly || OntoCslUtils.isPublic(block.name))
                .toList();
    }

    /**
     * Returns only names, because validateBlockItem only counts constant matches and never
     * inspects them.
     */
    private static List<String> collectConstantTargets(
            final List<OntoAssetFile> files, final String blockName, final boolean publicOnly) {
        return files.stream()
                .flatMap(file -> file.getConstants().stream())
                .filter(constant -> blockName.equals(constant.name))
                .filter(constant -> !publicOnly || OntoCslUtils.isPublic(constant.name))
                .map(constant -> constant.name)
                .toList();
    }
}
