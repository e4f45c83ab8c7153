/*
 * Finds the blocks and constants that a name can refer to from the file being edited in an
 * AcslContext. There are two scopes. The current scope is the edited file plus the other files in
 * its parent directory. A package scope is the set of directories resolved from the first
 * non-standard import whose alias matches the package name. Every result pairs the element with
 * the file it came from, and lookups return lists, so an empty list means unresolved and several
 * entries mean the name is ambiguous. The llm variants also require an llm block that is in the
 * edited file or has a public name.
 */
package com.cynerix.treesitter.lab.ontology;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class OntoCslBlockResolver {

  private OntoCslBlockResolver() {}

  /**
   * Pairs a block with its source file. fileId is the file's catalog entity id.
   */
  public record ResolvedBlock(OntoCslBlock block, OntoAssetFile file) {
    public String fileId() {
      return file.getCatalogEnitiyId();
    }
  }

  public record ResolvedConstant(OntoCslConstant constant, OntoAssetFile file) {
    public String fileId() {
      return file.getCatalogEnitiyId();
    }
  }

  /**
   * A csl_Qualident node must have exactly two identifiers, read as package then block; "pkg.rel"
   * resolves as ("pkg", "rel"), while "a.b.c" gives an empty list. Any other node's whole text is
   * taken as an unqualified block name. A null node gives an empty list.
   */
  public static List<ResolvedBlock> resolveLlmRelationCallName(AcslContext context,
                                                               CslNode callName,
                                                               String src) {
    if (callName == null) {
      return List.of();
    }
    if (callName.isType("csl_Qualident")) {
      List<CslNode> path = callName.getChildrenByType("csl_Identifier");
      if (path.size() != 2) {
        return List.of();
      }
      return resolveQualifiedLlmRelationBlock(context, CslNode.getText(path.getFirst(), src),
          CslNode.getText(path.getLast(), src));
    }
    return resolveUnqualifiedLlmRelationBlock(context, CslNode.getText(callName, src));
  }

  /**
   * blockName must not be null, since equals is called on it. Visibility is not checked here:
   * every block in the current scope is a candidate.
   */
  public static List<ResolvedBlock> resolveUnqualifiedBlock(AcslContext context, String blockName) {
    return currentScopeBlocks(context).stream()
        .filter(resolved -> blockName.equals(resolved.block().name))
        .toList();
  }

  public static List<ResolvedBlock> resolveQualifiedBlock(AcslContext context,
                                                           String packageName,
                                                           String blockName) {
    return importedPackageBlocks(context, packageName).stream()
        .filter(resolved -> blockName.equals(resolved.block().name))
        .toList();
  }

  /**
   * Like resolveQualifiedBlock, but a block only matches if it is an llm block and is either in
   * the edited file or public.
   */
  public static List<ResolvedBlock> resolveQualifiedLlmRelationBlock(AcslContext context,
                                                                     String packageName,
                                                                     String blockName) {
    return importedPackageBlocks(context, packageName).stream()
        .filter(resolved -> isVisibleLlmBlock(context, resolved))
        .filter(resolved -> blockName.equals(resolved.block().name))
        .toList();
  }

  /**
   * Builds the same candidates as currentScopeBlocks, then applies the llm visibility filter
   * before comparing names.
   */
  public static List<ResolvedBlock> resolveUnqualifiedLlmRelationBlock(AcslContext context,
                                                                       String blockName) {
    return filesInCurrentScope(context).stream()
        .flatMap(file -> file.getBlocks().stream()
            .map(block -> new ResolvedBlock(block, file))
            .filter(resolved -> isVisibleLlmBlock(context, resolved))
            .filter(resolved -> blockName.equals(resolved.block().name)))
      .toList();
  }

  /**
   * True only when the block exists, passes the llm visibility check, has an effective return type
   * of "recordset" (case ignored) and declares at least one schema column. An llm block with no
   * return type and two columns qualifies through effectiveReturnType; the same block with
   * returnType "text" does not.
   */
  public static boolean isRelationCapableLlmBlock(AcslContext context,
                                                  ResolvedBlock resolved) {
    OntoCslBlock block = resolved == null ? null : resolved.block();
    return block != null
      && isVisibleLlmBlock(context, resolved)
        && "recordset".equalsIgnoreCase(block.effectiveReturnType())
        && !block.schemaColumns.isEmpty();
  }

  /**
   * Flattens the resolved directories into their files, then into the blocks of each file, keeping
   * directory and file order.
   */
  public static List<ResolvedBlock> importedPackageBlocks(AcslContext context, String packageName) {
    return resolveImportedDirs(context, packageName).stream()
      .flatMap(dir -> filesInDirectory(context, dir).stream())
        .flatMap(file -> file.getBlocks().stream().map(block -> new ResolvedBlock(block, file)))
        .toList();
  }

  public static List<ResolvedBlock> currentScopeBlocks(AcslContext context) {
    return filesInCurrentScope(context).stream()
        .flatMap(file -> file.getBlocks().stream().map(block -> new ResolvedBlock(block, file)))
        .toList();
  }

  public static List<ResolvedConstant> currentScopeConstants(AcslContext context) {
    return filesInCurrentScope(context).stream()
        .flatMap(file -> file.getConstants().stream()
            .map(constant -> new ResolvedConstant(constant, file)))
        .toList();
  }

  public static List<ResolvedConstant> resolveQualifiedConstants(AcslContext context,
                                                                 String packageName,
                                                                 String constantName) {
    return importedPackageConstants(context, packageName).stream()
        .filter(resolved -> constantName.equals(resolved.constant().name))
        .toList();
  }

  public static List<ResolvedConstant> importedPackageConstants(AcslContext context,
                                                                String packageName) {
    return resolveImportedDirs(context, packageName).stream()
      .flatMap(dir -> filesInDirectory(context, dir).stream())
        .flatMap(file -> file.getConstants().stream()
            .map(constant -> new ResolvedConstant(constant, file)))
        .toList();
  }

  /**
   * Only the first import whose alias equals packageName is used, and standard imports are
   * filtered out before findFirst. A standard import with the same alias therefore never hides a
   * later non-standard one. Without an edited file, or without a matching import, the result is
   * empty.
   */
  public static List<OntoDirectory> resolveImportedDirs(AcslContext context, String packageName) {
    if (context.thisFile == null) {
      return List.of();
    }
    return context.thisFile.getImports().stream()
        .filter(i -> i.alias.equals(packageName))
        .filter(i -> !OntoCslUtils.isStdImport(i.path))
        .findFirst()
      .map(i -> resolveImportsIfAvailable(context, i.path))
        .orElse(List.of());
  }

  /**
   * The LinkedHashSet puts the edited file first and drops its id when it appears again in its
   * parent directory's file list. The parent id is looked up with the index's throwing
   * getDirectory, so an unknown id raises IllegalArgumentException. Ids that resolveFile maps to
   * null are dropped.
   */
  public static List<OntoAssetFile> filesInCurrentScope(AcslContext context) {
    if (context.thisFile == null) {
      return List.of();
    }
    Set<String> fileIds = new LinkedHashSet<>();
    fileIds.add(context.thisFile.getCatalogEnitiyId());
    if (context.thisFile.getParendDirId() != null) {
      context.ontoCslIndex.getDirectory(context.thisFile.getParendDirId()).files.forEach(fileIds::add);
    }
    return fileIds.stream()
        .map(context::resolveFile)
        .filter(Objects::nonNull)
        .toList();
  }

  /**
   * A null directory yields no files. Ids that do not resolve to a file are skipped.
   */
  public static List<OntoAssetFile> filesInDirectory(AcslContext context, OntoDirectory dir) {
    if (dir == null) {
      return List.of();
    }
    return dir.files.stream()
        .map(context::resolveFile)
        .filter(Objects::nonNull)
        .toList();
  }

  /**
   * Requires an llm block and a non-null file. It must also be in the same file as the edited one
   * (compared by catalog entity id) or have a name that OntoCslUtils.isPublic accepts.
   */
  private static boolean isVisibleLlmBlock(AcslContext context, ResolvedBlock resolved) {
    OntoCslBlock block = resolved.block();
    OntoAssetFile file = resolved.file();
    return block.isLlm()
        && file != null
        && ((context.thisFile != null
          && file.getCatalogEnitiyId().equals(context.thisFile.getCatalogEnitiyId()))
          || OntoCslUtils.isPublic(block.name));
  }

  /**
   * An IllegalArgumentException from resolveImports becomes an empty list, so an unresolvable
   * import path behaves like a missing import.
   */
  private static List<OntoDirectory> resolveImportsIfAvailable(AcslContext context,
                                                               List<String> path) {
    try {
      return OntoCslUtils.resolveImports(context, path);
    } catch (IllegalArgumentException ignored) {
      return List.of();
    }
  }
}
