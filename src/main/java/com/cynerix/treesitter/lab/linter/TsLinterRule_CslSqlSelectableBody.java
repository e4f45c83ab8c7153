/*
 * Flags a CSL block call used as the table of an SQL FROM item when that block's body cannot be
 * selected from. getReports first checks the call's position in the syntax tree, then splits a
 * qualified name into package and block parts. It gathers one selectable flag per candidate block,
 * drawn from the current file, sibling files in the same directory, or an imported package. A
 * report is raised only when exactly one candidate is found and its flag is false, so ambiguous or
 * unresolved calls stay silent.
 */
package com.cynerix.treesitter.lab.linter;

import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.*;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.collect;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.findRoot;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.navigate;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Output;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(toBuilder = true)
@SuppressWarnings({"checkstyle:DesignForExtension", "checkstyle:HideUtilityClassConstructor"})
public class TsLinterRule_CslSqlSelectableBody extends TsCslContextAwareLinterRule {
  // The no-arg constructor fixes the severity at ERROR.
  public TsLinterRule_CslSqlSelectableBody() {
    setSeverity(SEVERITY);
  }

  @Override
  public List<TsLinterReport> getReports(
      @Nonnull CslNode node, @Nonnull String src, @Nullable AcslContext cx) {
    final var name =
        navigate(node, assertType("csl_CallExpr"), childAtField("name"));
    // Calls outside a FROM table position, or with no name field, produce no reports at all.
    if (name == null || !isFromTableCall(node)) return null;

    final var blockName = callBlockName(name, src);
    if (blockName == null) return null;

    final var targets = collectTargets(callPackageName(name, src), blockName, node, src, cx);
    // Anything other than one candidate whose flag is exactly FALSE returns null. That covers no
    // candidates, duplicates across files, a true flag and a null flag.
    return targets.size() != 1 || !Boolean.FALSE.equals(targets.getFirst())
        ? null
        : List.of(
            new TsLinterReport(
                this,
                "CSL block '" + blockName + "' used in FROM must return a selectable recordset",
                callReportNode(name),
                null));
  }

  // True when the call expression is the table name of a FROM item.
  static boolean isFromTableCall(@Nonnull CslNode callExpr) {
    // Captures the object_identifier node passed while climbing, so it can be checked against the
    // FROM item's table_name field.
    final var objectIdentifier = new Output();
    final var fromItemTable =
        navigate(
            callExpr,
            assertType("csl_CallExpr"),
            UP,
            assertType("csl_Expr"),
            UP,
            assertType("csl_inject_SimpleExpr"),
            UP,
            assertType("object_identifier"),
            out(objectIdentifier),
            UP,
            assertType("from_item_table"));
    // The captured identifier must be the node held in table_name, not merely some child of the
    // from_item_table.
    return fromItemTable != null
        && objectIdentifier.t == fromItemTable.getField("table_name");
  }

  @Nullable
  private static String callBlockName(@Nonnull CslNode name, @Nonnull String src) {
    // A bare identifier is its own block name. Otherwise only a qualident's right part is used, so
    // any other name type yields null.
    if (name.isType("csl_Identifier")) return name.getText(src);

    return CslNode.getText(
        navigate(
            name, assertType("csl_Qualident"), childAtField("right")),
        src);
  }

  @Nullable
  private static String callPackageName(@Nonnull CslNode name, @Nonnull String src) {
    return CslNode.getText(
        navigate(
            name, assertType("csl_Qualident"), childAtField("left")),
        src);
  }

  @Nonnull
  private static CslNode callReportNode(@Nonnull CslNode name) {
    // For pkg.Block the report points at Block; for a bare identifier it points at the whole name.
    final var right = navigate(name, assertType("csl_Qualident"), childAtField("right"));
    return right == null ? name : right;
  }

  private static List<Boolean> collectTargets(
      @Nullable String packageName,
      @Nonnull String blockName,
      @Nonnull CslNode node,
      @Nonnull String src,
      @Nullable AcslContext cx) {
    // An unqualified name may resolve to the current file or to another file in the same
    // directory, so both sources are searched and their candidates counted together.
    if (packageName == null) {
      final var localTargets = collectLocalTargets(blockName, node, src, cx);
      final var directoryTargets = collectDirectoryTargets(blockName, cx);
      if (directoryTargets.isEmpty()) return localTargets;

      // A fresh list is needed because either input may be immutable.
      final var result = new java.util.ArrayList<Boolean>(localTargets);
      result.addAll(directoryTargets);
      return result;
    }

    return collectImportedTargets(packageName, blockName, cx);
  }

  private static List<Boolean> collectDirectoryTargets(
      @Nonnull String blockName, @Nullable AcslContext cx) {
    // Without a context, current file or parent directory id, there is nothing to search.
    if (cx == null || cx.thisFile == null || cx.thisFile.getParendDirId() == null) return List.of();

    final var thisDir = cx.ontoCslIndex.getDirectoryOrNull(cx.thisFile.getParendDirId());
    if (thisDir == null) return List.of();

    // The current file is skipped here because collectLocalTargets already covers it; otherwise
    // its blocks would be counted twice and suppress the report.
    return thisDir.files.stream()
        .filter(fileId -> !fileId.equals(cx.thisFile.getCatalogEnitiyId()))
        .map(cx::resolveFile)
        .filter(Objects::nonNull)
        .flatMap(
            file -> collectBlockTargets(file.getBlocks(), blockName, false).stream())
        .toList();
  }

  private static List<Boolean> collectImportedTargets(
      @Nonnull String packageName, @Nonnull String blockName, @Nullable AcslContext cx) {
    if (cx == null || cx.thisFile == null) return List.of();

    // Uses the first non-standard import whose alias matches the qualifier; standard imports are
    // never searched.
    final var dirs =
        cx.thisFile.getImports().stream()
            .filter(i -> packageName.equals(i.alias))
            .filter(i -> !OntoCslUtils.isStdImport(i.path))
            .findFirst()
            .map(i -> OntoCslUtils.resolveImports(cx, i.path))
            .orElse(List.of());
    // Only an import resolving to exactly one directory is trusted; zero or several give no
    // candidates.
    if (dirs.size() != 1) return List.of();

    // Only public blocks count from another package, as the true publicOnly argument below shows.
    return dirs.getFirst().files.stream()
        .map(cx::resolveFile)
        .filter(Objects::nonNull)
        .flatMap(
            file -> collectBlockTargets(file.getBlocks(), blockName, true).stream())
        .toList();
  }

  private static List<Boolean> collectLocalTargets(
      @Nonnull String blockName,
      @Nonnull CslNode node,
      @Nonnull String src,
      @Nullable AcslContext cx) {
    // With a context, the indexed blocks of the current file take precedence over reparsing the
    // tree.
    if (cx != null && cx.thisFile != null) {
      return collectBlockTargets(cx.thisFile.getBlocks(), blockName, false);
    }

    final var root = findRoot(node);
    if (root == null) return List.of();

    // Falls back to scanning the syntax tree from its root, keyed by block name.
    return collectLocalTargetsFromCst(root, src).getOrDefault(blockName, List.of());
  }

  private static List<Boolean> collectBlockTargets(
      @Nonnull List<OntoCslBlock> blocks, @Nonnull String blockName, boolean publicOnly) {
    // Test and macro blocks are never candidates, and each matching block adds one flag.
    return blocks.stream()
        .filter(block -> blockName.equals(block.name))
        .filter(block -> !block.isTest && !block.isMacro)
        .filter(block -> !publicOnly || OntoCslUtils.isPublic(block.name))
        .map(block -> block.selectableSqlBody)
        .toList();
  }

  private static Map<String, List<Boolean>> collectLocalTargetsFromCst(
      @Nonnull CslNode root, @Nonnull String src) {
    // Blocks sharing a name append to the same list, so duplicates later count as more than one
    // candidate.
    final var result = new java.util.LinkedHashMap<String, List<Boolean>>();
    collect(root, childOfType("csl_SrcBlock"))
        .forEach(
            block -> {
              final var name =
                  CslNode.getText(
                      navigate(
                          block,
                          childOfType("csl_SrcBlock_header"),
                          childAtField("name")),
                      src);
              // Headers without a name field are skipped.
              if (name == null) return;

              result
                  .computeIfAbsent(name, k -> new java.util.ArrayList<>())
                  .add(OntoCslUtils.isSelectableSqlBody(block, returnType(block, src)));
            });
    return result;
  }

  // Returns the header's returnType text, or whatever getText gives when that field is absent.
  private static String returnType(@Nonnull CslNode block, @Nonnull String src) {
    final var returnType =
        navigate(
            block,
            childOfType("csl_SrcBlock_header"),
            childAtField("returnType"));
    return CslNode.getText(returnType, src);
  }

  private static final TsLinterSeverity SEVERITY = TsLinterSeverity.ERROR;
}
