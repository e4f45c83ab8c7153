/*
 * Lints calls to a test-run function, written as `alias.Run(...)`, whose alias comes from the
 * `std`/`test` import, or is the literal `test` when no file context is available. getReports
 * confirms the call, then works out which argument plays the 'tests' role and which plays the
 * 'packages' role, by name or by position. It reports when neither is given, checks each list item
 * through the validate* methods, and finally reports when nothing could select a test. Items are
 * resolved against blocks and constants in the current package or in a single imported user
 * package, using the imports of `AcslContext.thisFile`. Reports are collected in one list passed
 * down through every validate* call.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslImport;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Each item in a 'tests' list must resolve to exactly one test block. Each item in a 'packages'
 * list must be an alias for one user package whose test blocks are all public.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslStdTestRun extends TsCslContextAwareLinterRule {

  private static final String TEST = "test";
  private static final String RUN = "Run";
  private static final String TESTS = "tests";
  private static final String PACKAGES = "packages";
  private static final String TESTS_AND_PACKAGES_ARE_NULL =
      "At least one of the parameters 'tests' or 'packages' must be provided";
  private static final String TESTS_ONLY_TESTBLOCKS_ARE_ALLOWED =
      "'tests' parameter should contain only test code blocks";
  private static final String PACKAGES_ONLY_PACKAGES_ARE_ALLOWED =
      "'packages' parameter should contain only packages";
  private static final String PACKAGES_NOT_USER_PACKAGE =
      "'packages' parameter should contain only user defined packages";
  private static final String EMPTY_TESTS = "No tests were found in specified packages";
  private static final String ONLY_PUBLIC_TEST_BLOCKS =
      "Only public test code blocks are supported: '%s' is not public";

  /**
   * Every report this rule produces is raised at ERROR severity.
   */
  public TsLinterRule_CslStdTestRun() {
    setSeverity(TsLinterSeverity.ERROR);
  }

  @Override
  public List<TsLinterReport> getReports(
      CslNode node, String src, @Nullable AcslContext context) {

    // Check if this is a function call
    CslNode nameNode =
        TreeNavigator.navigate(
            node,
            TreeNavigator.Words.assertType("csl_CallExpr"),
            TreeNavigator.Words.childAtField("name"));
    // Returns null rather than an empty list when the node is not a test-run call, so other calls
    // produce no output at all.
    if (nameNode == null || !isTestRun(nameNode, src, context)) {
      return null;
    }

    // Holds both named and positional arguments, in source order; the order matters because
    // argumentRole uses the list index for unnamed ones.
    List<CslNode> arguments =
        TreeNavigator.collect(
            node,
            TreeNavigator.Words.childAtField("arguments"),
            TreeNavigator.Words.childOfType("csl_Argument"));

    List<TsLinterReport> reports = new ArrayList<>();
    boolean hasTestsOrPackages = hasTestsOrPackages(arguments, src);
    // This report is attached to the `Run` identifier, not the whole call, and validation below
    // still runs, so several reports can come from one call.
    if (!hasTestsOrPackages) {
      reports.add(
          new TsLinterReport(
              this,
              TESTS_AND_PACKAGES_ARE_NULL,
              callReportNode(nameNode),
              null));
    }

    // Validation runs even after the missing-argument report; extra positional arguments beyond
    // index 1 and unknown names are ignored.
    validateArguments(arguments, reports, node, src, context);

    // hasAnySelectedTest answers true for anything it cannot resolve. So this fires only when
    // every 'tests' list is empty and every 'packages' item resolves to a user package with no
    // test blocks. For example, `Run([])` and `Run(packages=[])` both get EMPTY_TESTS.
    if (hasTestsOrPackages && !hasAnySelectedTest(arguments, src, context)) {
      reports.add(
          new TsLinterReport(
              this,
              EMPTY_TESTS,
              callReportNode(nameNode),
              null));
    }

    return reports.isEmpty() ? null : reports;
  }

  private void validateArguments(
      List<CslNode> arguments,
      List<TsLinterReport> reports,
      CslNode callNode,
      String src,
      @Nullable AcslContext context) {
    // The positional index is `i` even when earlier arguments are named. In `Run(packages=[a],
    // [b])` the unnamed `[b]` sits at index 1 and is also checked as 'packages'.
    for (int i = 0; i < arguments.size(); i++) {
      CslNode argument = arguments.get(i);
      String argumentRole = argumentRole(argument, i, src);
      CslNode value = argument.getField("value");
      // Arguments without a value node are skipped, so they add no reports here.
      if (value == null) {
        continue;
      }

      if (TESTS.equals(argumentRole)) {
        validateTests(value, reports, callNode, src, context);
      } else if (PACKAGES.equals(argumentRole)) {
        validatePackages(value, reports, callNode, src, context);
      }
    }
  }

  private void validateTests(
      CslNode value,
      List<TsLinterReport> reports,
      CslNode callNode,
      String src,
      @Nullable AcslContext context) {

    // A non-list value such as a variable is reported as a whole, and its contents are not
    // examined.
    if (!value.isType("csl_ListLiteral")) {
      reports.add(
          new TsLinterReport(
              this,
              TESTS_ONLY_TESTBLOCKS_ARE_ALLOWED,
              value,
              null));
      return;
    }

    for (CslNode item : listItems(value)) {
      validateTestItem(item, reports, callNode, src, context);
    }
  }

  private void validateTestItem(
      CslNode item,
      List<TsLinterReport> reports,
      CslNode callNode,
      String src,
      @Nullable AcslContext context) {
    // Null means the item is neither a plain identifier nor a qualified name, for example a string
    // literal.
    String blockName = blockName(item, src);
    if (blockName == null) {
      reports.add(new TsLinterReport(this, TESTS_ONLY_TESTBLOCKS_ARE_ALLOWED, item, null));
      return;
    }

    // A bare name has no package part, so it is looked up locally with private blocks included.
    // `pkg.name` is looked up only among the public names of the single user package aliased
    // `pkg`.
    String packageName = packageName(item, src);
    List<OntoCslBlock> targets =
        collectTargets(packageName, blockName, callNode, src, context);
    List<String> constantTargets =
        collectConstantTargets(packageName, blockName, callNode, src, context);
    // Zero matches (unknown name) or several matches (ambiguous) are skipped silently. Only a
    // unique block or constant is judged.
    if (targets.size() + constantTargets.size() != 1) {
      return;
    }

    // A unique test block passes. A unique constant, or a unique non-test block, is reported on
    // the name after the dot.
    if (constantTargets.isEmpty() && targets.getFirst().isTest) {
      return;
    }

    reports.add(new TsLinterReport(this, TESTS_ONLY_TESTBLOCKS_ARE_ALLOWED, blockReportNode(item), null));
  }

  private void validatePackages(
      CslNode value,
      List<TsLinterReport> reports,
      CslNode callNode,
      String src,
      @Nullable AcslContext context) {

    if (!value.isType("csl_ListLiteral")) {
      reports.add(
          new TsLinterReport(
              this,
              PACKAGES_ONLY_PACKAGES_ARE_ALLOWED,
              value,
              null));
      return;
    }

    for (CslNode item : listItems(value)) {
      validatePackageItem(item, reports, callNode, src, context);
    }
  }

  private void validatePackageItem(
      CslNode item,
      List<TsLinterReport> reports,
      CslNode callNode,
      String src,
      @Nullable AcslContext context) {
    // Only bare identifiers count as package aliases, so `a.b` or a literal is reported right
    // away.
    String packageAlias = packageAlias(item, src);
    if (packageAlias == null) {
      reports.add(new TsLinterReport(this, PACKAGES_ONLY_PACKAGES_ARE_ALLOWED, item, null));
      return;
    }

    // An alias imported once from a standard-library path is rejected, since only user packages
    // may be listed.
    if (isSingleStdPackageAlias(packageAlias, context)) {
      reports.add(new TsLinterReport(this, PACKAGES_NOT_USER_PACKAGE, item, null));
      return;
    }

    List<OntoDirectory> packageDirs = resolveSingleUserPackage(packageAlias, context);
    if (packageDirs.isEmpty()) {
      // The alias is not a single user package. It is reported only if it names exactly one local
      // block or constant; a name that resolves to nothing stays silent.
      validateLocalNonPackageReference(packageAlias, item, reports, callNode, src, context);
      return;
    }

    // Test blocks from every file of the package are gathered, and those whose names fail
    // `OntoCslUtils.isPublic` are kept.
    List<OntoCslBlock> privateTests =
        collectPackageTestBlocks(packageDirs, context).stream()
            .filter(block -> !OntoCslUtils.isPublic(block.name))
            .toList();
    if (!privateTests.isEmpty()) {
      // Only the first private test block is named, and at most one such report is made per
      // package item.
      reports.add(
          new TsLinterReport(
              this,
              ONLY_PUBLIC_TEST_BLOCKS.formatted(privateTests.getFirst().name),
              item,
              null));
    }
  }

  private void validateLocalNonPackageReference(
      String name,
      CslNode item,
      List<TsLinterReport> reports,
      CslNode callNode,
      String src,
      @Nullable AcslContext context) {
    // Passing a null package name forces the local lookup: the current package's files with
    // private names included, or the parsed source when there is no context.
    int targetCount =
        collectTargets(null, name, callNode, src, context).size()
            + collectConstantTargets(null, name, callNode, src, context).size();

    if (targetCount == 1) {
      reports.add(new TsLinterReport(this, PACKAGES_ONLY_PACKAGES_ARE_ALLOWED, item, null));
    }
  }

  private static @Nullable String argumentName(CslNode argument, String src) {
    return CslNode.getText(argument.getField("name"), src);
  }

  private static boolean hasTestsOrPackages(List<CslNode> arguments, String src) {
    for (int i = 0; i < arguments.size(); i++) {
      String role = argumentRole(arguments.get(i), i, src);
      if (TESTS.equals(role) || PACKAGES.equals(role)) {
        return true;
      }
    }
    return false;
  }

  /**
   * An explicit name is returned as written, even an unknown one, which then matches neither role.
   * Unnamed arguments map index 0 to 'tests', index 1 to 'packages' and anything later to null.
   */
  private static @Nullable String argumentRole(CslNode argument, int positionalIndex, String src) {
    String name = argumentName(argument, src);
    if (name != null) {
      return name;
    }
    return switch (positionalIndex) {
      case 0 -> TESTS;
      case 1 -> PACKAGES;
      default -> null;
    };
  }

  private static boolean hasAnySelectedTest(
      List<CslNode> arguments, String src, @Nullable AcslContext context) {
    for (int i = 0; i < arguments.size(); i++) {
      CslNode argument = arguments.get(i);
      String role = argumentRole(argument, i, src);
      CslNode value = argument.getField("value");
      if (value == null) {
        continue;
      }
      if (TESTS.equals(role) && hasAnySelectedTestFromTests(value)) {
        return true;
      }
      if (PACKAGES.equals(role) && hasAnySelectedTestFromPackages(value, src, context)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasAnySelectedTestFromTests(CslNode value) {
    if (!value.isType("csl_ListLiteral")) {
      // A non-list value cannot be inspected, so it is assumed to select tests and does not cause
      // EMPTY_TESTS.
      return true;
    }
    // An empty 'tests' list selects nothing, while any item at all counts as a selection, whether
    // or not it resolves.
    return !listItems(value).isEmpty();
  }

  private static boolean hasAnySelectedTestFromPackages(
      CslNode value, String src, @Nullable AcslContext context) {
    if (!value.isType("csl_ListLiteral")) {
      return true;
    }

    for (CslNode item : listItems(value)) {
      String packageAlias = packageAlias(item, src);
      // Items that are not identifiers, or are standard-library aliases, count as selecting tests.
      // They already get their own report in validatePackageItem, so EMPTY_TESTS is not added on
      // top.
      if (packageAlias == null || isSingleStdPackageAlias(packageAlias, context)) {
        return true;
      }
      List<OntoDirectory> packageDirs = resolveSingleUserPackage(packageAlias, context);
      // An alias that does not resolve to one user package is also given the benefit of the doubt.
      if (packageDirs.isEmpty()) {
        return true;
      }
      if (!collectPackageTestBlocks(packageDirs, context).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static boolean isTestRun(
      CslNode nameNode, String src, @Nullable AcslContext context) {
    // For a bare identifier both parts are null, so the `Run` check below returns false.
    String alias = qualidentLeftText(nameNode, src);
    String function = qualidentRightText(nameNode, src);
    if (!RUN.equals(function)) {
      return false;
    }
    // Without a current file the import list cannot be checked, so the alias text itself must be
    // `test`.
    if (context == null || context.thisFile == null) {
      return TEST.equals(alias);
    }

    // The alias must match an import whose path is exactly `["std", "test"]`.
    return context.thisFile.getImports().stream()
        .anyMatch(i -> alias != null && alias.equals(i.alias) && isStdTestImport(i.path));
  }

  private static boolean isStdTestImport(List<String> path) {
    return List.of("std", "test").equals(path);
  }

  private static @Nullable String blockName(CslNode item, String src) {
    // A plain identifier names a block directly; for `pkg.name` the part after the dot is used,
    // and other node types yield null.
    if (item.isType("csl_Identifier")) {
      return item.getText(src);
    }
    return qualidentRightText(item, src);
  }

  private static @Nullable String packageName(CslNode item, String src) {
    return qualidentLeftText(item, src);
  }

  private static @Nullable String packageAlias(CslNode item, String src) {
    return item.isType("csl_Identifier") ? item.getText(src) : null;
  }

  private static CslNode blockReportNode(CslNode item) {
    // Falls back to the whole item when it is not a qualified name, so a report always has a node.
    CslNode right = qualidentRightNode(item);
    return right == null ? item : right;
  }

  private static CslNode callReportNode(CslNode nameNode) {
    CslNode right = qualidentRightNode(nameNode);
    return right == null ? nameNode : right;
  }

  private static List<CslNode> listItems(CslNode value) {
    // Gathers the `item` children of a list literal in source order.
    return TreeNavigator.collect(
        value,
        TreeNavigator.Words.assertType("csl_ListLiteral"),
        TreeNavigator.Words.childrenAtField("item"));
  }

  private static @Nullable String qualidentLeftText(CslNode node, String src) {
    return CslNode.getText(qualidentLeftNode(node), src);
  }

  private static @Nullable String qualidentRightText(CslNode node, String src) {
    return CslNode.getText(qualidentRightNode(node), src);
  }

  private static @Nullable CslNode qualidentLeftNode(CslNode node) {
    return TreeNavigator.navigate(
        node,
        TreeNavigator.Words.assertType("csl_Qualident"),
        TreeNavigator.Words.childAtField("left"));
  }

  private static @Nullable CslNode qualidentRightNode(CslNode node) {
    return TreeNavigator.navigate(
        node,
        TreeNavigator.Words.assertType("csl_Qualident"),
        TreeNavigator.Words.childAtField("right"));
  }

  private static List<OntoCslBlock> collectTargets(
      @Nullable String packageName,
      String blockName,
      CslNode node,
      String src,
      @Nullable AcslContext context) {
    // A null package name means a same-package reference; otherwise the name is treated as an
    // import alias.
    if (packageName == null) {
      return collectLocalTargets(blockName, node, src, context);
    }
    return collectImportedTargets(packageName, blockName, context);
  }

  private static List<String> collectConstantTargets(
      @Nullable String packageName,
      String blockName,
      CslNode node,
      String src,
      @Nullable AcslContext context) {
    if (packageName == null) {
      return collectLocalConstantTargets(blockName, node, src, context);
    }
    return collectImportedConstantTargets(packageName, blockName, context);
  }

  private static List<OntoCslBlock> collectLocalTargets(
      String blockName, CslNode node, String src, @Nullable AcslContext context) {
    // With a file context, every resolvable file in the current file's directory is searched, and
    // private names are included.
    if (context != null && context.thisFile != null) {
      return collectBlockTargets(currentPackageFiles(context), blockName, false);
    }

    CslNode root = TreeNavigator.findRoot(node);
    if (root == null) {
      return List.of();
    }

    // Without context, a temporary file model is built by analysing `src` from the tree root, so
    // only the current source is searched.
    OntoAssetFile file = new OntoAssetFile("current", "current.sql");
    OntoCslUtils.understandCodeFile(src, root, file);
    return collectBlockTargets(List.of(file), blockName, false);
  }

  private static List<String> collectLocalConstantTargets(
      String blockName, CslNode node, String src, @Nullable AcslContext context) {
    if (context != null && context.thisFile != null) {
      return collectConstantTargets(currentPackageFiles(context), blockName, false);
    }

    CslNode root = TreeNavigator.findRoot(node);
    if (root == null) {
      return List.of();
    }

    OntoAssetFile file = new OntoAssetFile("current", "current.sql");
    OntoCslUtils.understandCodeFile(src, root, file);
    return collectConstantTargets(List.of(file), blockName, false);
  }

  private static List<OntoAssetFile> currentPackageFiles(AcslContext context) {
    // With no parent directory id, or a directory missing from the index, the search covers just
    // the current file. Files that `resolveFile` maps to null are dropped.
    if (context.thisFile.getParendDirId() == null) {
      return List.of(context.thisFile);
    }
    OntoDirectory thisDir =
        context.ontoCslIndex.getDirectoryOrNull(context.thisFile.getParendDirId());
    if (thisDir == null) {
      return List.of(context.thisFile);
    }
    return thisDir.files.stream()
        .map(context::resolveFile)
        .filter(Objects::nonNull)
        .toList();
  }

  private static List<OntoCslBlock> collectImportedTargets(
      String packageName, String blockName, @Nullable AcslContext context) {
    // Imported lookups need the context's imports, so they find nothing without it.
    if (context == null) {
      return List.of();
    }

    // Only public blocks of the single resolved user package are returned. Duplicates across its
    // files all count, which makes the caller's `!= 1` check treat them as ambiguous.
    return resolveSingleUserPackage(packageName, context).stream()
        .flatMap(dir -> dir.files.stream())
        .map(context::resolveFile)
        .filter(Objects::nonNull)
        .flatMap(file -> collectBlockTargets(List.of(file), blockName, true).stream())
        .toList();
  }

  private static List<String> collectImportedConstantTargets(
      String packageName, String blockName, @Nullable AcslContext context) {
    if (context == null) {
      return List.of();
    }

    return resolveSingleUserPackage(packageName, context).stream()
        .flatMap(dir -> dir.files.stream())
        .map(context::resolveFile)
        .filter(Objects::nonNull)
        .flatMap(file -> collectConstantTargets(List.of(file), blockName, true).stream())
        .toList();
  }

  /**
   * Returns test blocks whether public or not, so callers can both count them and find the private
   * ones.
   */
  private static List<OntoCslBlock> collectPackageTestBlocks(
      List<OntoDirectory> dirs, @Nullable AcslContext context) {
    if (context == null) {
      return List.of();
    }

    return dirs.stream()
        .flatMap(dir -> dir.files.stream())
        .map(context::resolveFile)
        .filter(Objects::nonNull)
        .flatMap(file -> file.getBlocks().stream())
        .filter(block -> block.isTest)
        .toList();
  }

  /**
   * Succeeds only when exactly one import uses the alias, that import is not a standard-library
   * path, and it resolves to exactly one directory. Any other case gives an empty list, which
   * callers read as 'not a user package'.
   */
  private static List<OntoDirectory> resolveSingleUserPackage(
      String packageName, @Nullable AcslContext context) {
    if (context == null || context.thisFile == null) {
      return List.of();
    }

    List<OntoCslImport> imports =
        context.thisFile.getImports().stream()
            .filter(i -> packageName.equals(i.alias))
            .toList();
    // Two imports sharing an alias are treated as unresolved rather than picking one.
    if (imports.size() != 1 || OntoCslUtils.isStdImport(imports.getFirst().path)) {
      return List.of();
    }

    List<OntoDirectory> dirs = OntoCslUtils.resolveImports(context, imports.getFirst().path);
    return dirs.size() == 1 ? dirs : List.of();
  }

  /**
   * Without a current file this answers false, so standard-library aliases are not rejected in
   * that case.
   */
  private static boolean isSingleStdPackageAlias(String packageName, @Nullable AcslContext context) {
    if (context == null || context.thisFile == null) {
      return false;
    }

    List<OntoCslImport> imports =
        context.thisFile.getImports().stream()
            .filter(i -> packageName.equals(i.alias))
            .toList();
    return imports.size() == 1 && OntoCslUtils.isStdImport(imports.getFirst().path);
  }

  /**
   * Matching is by exact name. `publicOnly` is true only for lookups through an imported package.
   */
  private static List<OntoCslBlock> collectBlockTargets(
      List<OntoAssetFile> files, String blockName, boolean publicOnly) {
    return files.stream()
        .flatMap(file -> file.getBlocks().stream())
        .filter(block -> blockName.equals(block.name))
        .filter(block -> !publicOnly || OntoCslUtils.isPublic(block.name))
        .toList();
  }

  /**
   * Returns the matching names rather than objects; every entry equals `blockName`, so callers
   * only use the list's size.
   */
  private static List<String> collectConstantTargets(
      List<OntoAssetFile> files, String blockName, boolean publicOnly) {
    return files.stream()
        .flatMap(file -> file.getConstants().stream())
        .filter(constant -> blockName.equals(constant.name))
        .filter(constant -> !publicOnly || OntoCslUtils.isPublic(constant.name))
        .map(constant -> constant.name)
        .toList();
  }
}
