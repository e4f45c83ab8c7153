/*
 * Builds Markdown hover text for blocks, constants, directories and imports.
 * compileBlockDocumentation joins sections that each begin with a blank line and a bold heading,
 * and each section returns an empty string when there is nothing to show, so absent parts leave no
 * trace. Literal content goes through formatFencedCodeBlock, whose fence is always longer than any
 * backtick run inside. Directory labels are built by walking up the parent chain until a root or a
 * stopping rule is reached, and the package and block lists in hovers are capped at
 * HOVER_LIST_LIMIT sorted entries.
 */
package com.cynerix.treesitter.lab.ontology;

import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class OntoCslHoverUtils {
  /**
   * Largest number of entries shown in any hover list before the "..." marker is added.
   */
  public static final int HOVER_LIST_LIMIT = 5;
  public static final int HOVER_BODY_MAX_LINES = 6;
  /**
   * Lines longer than this are cut so that, with the ellipsis, they are exactly this wide.
   */
  public static final int HOVER_BODY_MAX_LINE_WIDTH = 60;
  private static final int MIN_CODE_FENCE_LENGTH = 3;
  private static final String ELLIPSIS = "...";

  private OntoCslHoverUtils() {}

  /**
   * Null docs produce no section at all. The first line keeps its own indent and is left out of
   * the indent scan. "Summary\n    detail\n    more" becomes "Summary", "detail" and "more", shown
   * in a text fence.
   */
  public static String formatDocForHover(String doc) {
    if (doc == null) {
      return "";
    }
    String content = String.join("\n", stripCommonIndentLines(normalizeLineEndings(doc), true));
    return "\n\n**Description**\n\n" + formatFencedCodeBlock(content, "text");
  }

  static String[] stripCommonIndentLines(String text) {
    return stripCommonIndentLines(text, false);
  }

  /**
   * Drops leading and trailing blank lines, then removes the smallest count of leading spaces
   * found on the non-blank lines; tabs are not counted as indent. For example, "\n  a\n    b\n"
   * gives "a" and "  b". Text that is entirely blank is returned unchanged as a single element.
   */
  static String[] stripCommonIndentLines(String text, boolean skipFirstLineIndent) {
    String[] lines = text.split("\n", -1);
    int start = 0;
    while (start < lines.length && lines[start].isBlank()) start++;
    int end = lines.length;
    while (end > start && lines[end - 1].isBlank()) end--;
    if (start >= end) return new String[]{text};
    // Optionally skip the first line when scanning for the common indent; it is also left unchanged.
    int indentStart = skipFirstLineIndent && (end - start) > 1 ? start + 1 : start;
    int commonIndent = Integer.MAX_VALUE;
    for (int i = indentStart; i < end; i++) {
      if (lines[i].isBlank()) continue;
      int indent = 0;
      while (indent < lines[i].length() && lines[i].charAt(indent) == ' ') indent++;
      commonIndent = Math.min(commonIndent, indent);
    }
    if (commonIndent == 0 || commonIndent == Integer.MAX_VALUE) {
      return Arrays.copyOfRange(lines, start, end);
    }
    String[] result = new String[end - start];
    for (int i = start; i < end; i++) {
      boolean skip = skipFirstLineIndent && i == start;
      // Lines no longer than commonIndent can only be whitespace, because every scanned non-blank
      // line has at least that many spaces, so they are kept as they are.
      result[i - start] = (skip || lines[i].length() <= commonIndent)
          ? lines[i]
          : lines[i].substring(commonIndent);
    }
    return result;
  }

  /**
   * Shown only for publication blocks that have fields. Each entry becomes a "key value" line in
   * map iteration order.
   */
  public static String formatPublicationInfo(OntoCslBlock block) {
    if (block.isPublication && !block.publicationFields.isEmpty()) {
      StringBuilder content = new StringBuilder();
      for (Map.Entry<String, String> entry : block.publicationFields.entrySet()) {
        if (!content.isEmpty()) {
          content.append('\n');
        }
        content.append(entry.getKey()).append(' ').append(entry.getValue());
      }
      return "\n\n**Publication**\n\n" + formatFencedCodeBlock(content.toString(), "quabevel-sql");
    } else {
      return "";
    }
  }

  /**
   * A null or empty parameter list shows as "()". For example, an llm block "load" with parameters
   * a and b and no return type gives "**load(a, b):recordset**".
   */
  public static String formatBlockName(OntoCslBlock block) {
    String params = block.parameters != null && !block.parameters.isEmpty()
        ? String.join(", ", block.parameters) : "";
    String returnType = block.effectiveReturnType() != null ? ":" + block.effectiveReturnType() : "";
    return "**" + block.name + "(" + params + ")" + returnType + "**";
  }

  /**
   * Checked in order: test, then macro, then language. A test macro is labelled "Test block", and
   * language "llm" gives "LLM block".
   */
  private static String formatBlockKind(OntoCslBlock block) {
    if (block.isTest) {
      return "Test block";
    }
    if (block.isMacro) {
      return "Macro block";
    }
    if (block.language != null && !block.language.isBlank()) {
      return block.language.toUpperCase(Locale.ROOT) + " block";
    }
    return "Block";
  }

  /**
   * Shows the directory path, then up to five sorted sub-package names, then up to five public
   * blocks from the directory's resolvable files. Entries of dir.folders are looked up with the
   * throwing getDirectory.
   */
  public static String compileHover(AcslContext context, OntoDirectory dir) {
    return compileHoverForDir(context, dir) +
        formatLimitedList("\n\nAvailable packages:",
            d -> compileHoverDirName(context.ontoCslIndex.getDirectory(d)),
            dir.folders) +
        formatLimitedList("\n\nAvailable blocks :",
            OntoCslHoverUtils::formatBlockSimple,
            dir.files.stream()
                    .map(context::resolveFile)
                    .filter(Objects::nonNull)
                    .flatMap(file -> file.getBlocks().stream())
                    .filter(b -> OntoCslUtils.isPublic(b.name))
                    .toList());
  }

  private static String formatBlockSimple(OntoCslBlock b) {
    return b.name + "(" + ((b.parameters == null) ? "" : String.join(", ", b.parameters)) + ")";
  }

  /**
   * Items are sorted after formatting, and the shared "\n* " prefix does not change their order,
   * then the first five are kept. Seven elements give five bullet lines plus "\n* ...", and an
   * empty list gives no heading at all.
   */
  private static <T> String formatLimitedList(String prefix, Function<T, String> item, List<T> elements) {
    if (elements.isEmpty()) {
      return "";
    }
    String body = elements.stream().map(item)
            .map(d -> "\n* " + d)
            .sorted()
            .limit(HOVER_LIST_LIMIT)
            .collect(Collectors.joining());
    return prefix + body + (elements.size() > HOVER_LIST_LIMIT ? "\n* ..." : "");
  }

  public static String compileHoverForDir(AcslContext context, OntoDirectory dir) {
    return compileDirPath(context, dir, true);
  }

  public static String compilePlainForDir(AcslContext context, OntoDirectory dir) {
    return compileDirPath(context, dir, false);
  }

  private static String compileDirPath(AcslContext context, OntoDirectory dir, boolean markdown) {
    if ("@Shared".equals(dir.name)) {
      return "@Shared";
    }
    if ("@Personal".equals(dir.name)) {
      return context.ontoCslIndex.isTeam() ? "@Personal" : "/";
    }
    if ("@Legacy".equals(dir.name)) {
      return "@Legacy";
    }
    if ("@Project Hub".equals(dir.name)) {
      return "@Project Hub";
    }

    String dirName = markdown ? compileHoverDirName(dir) : compilePlainDirName(dir);
    if (dir.project != null && OntoCslUtils.hasProjectHubParent(dir)) {
      return dirName;
    }
    if (dir.parent == null) {
      return dirName;
    }
    if ("@Project Hub".equals(dir.parent.name)) {
      return dirName;
    }
    if (context.ontoCslIndex.isPro() && "@Personal".equals(dir.parent.name)) {
      return dirName;
    }

    return compileDirPath(context, dir.parent, markdown) + "/" + dirName;
  }

  public static String compileHoverDirName(OntoDirectory dir) {
    return formatDirName(dir, true);
  }

  public static String compilePlainDirName(OntoDirectory dir) {
    return formatDirName(dir, false);
  }

  /**
   * A project directory under the project hub shows the project name, bold in Markdown, plus
   * ":version" when a version is set. Any other directory shows its own name, followed by
   * "(project)" when a project is attached.
   */
  private static String formatDirName(OntoDirectory dir, boolean markdown) {
    String b = markdown ? "__" : "";
    if (dir.project != null && OntoCslUtils.hasProjectHubParent(dir)) {
      return b + dir.project.name + b + (dir.project.version == null ? "" : ":" + dir.project.version);
    }
    return dir.name + (dir.project == null ? "" : "(" + b + dir.project.name + b + ")");
  }

  /**
   * Section order is fixed: path, kind, signature, description, schema, cache, publication, body.
   * Each absent part adds nothing.
   */
  public static String compileBlockDocumentation(String dirPath, OntoCslBlock block) {
    return (dirPath != null ? dirPath + "\n\n" : "") +
        "**" + formatBlockKind(block) + "**\n\n" +
        formatBlockName(block) +
        formatDocForHover(block.doc) +
        formatSchemaForHover(block) +
        formatCacheForHover(block) +
        formatPublicationInfo(block) +
        formatBodyForHover(block.body, block.language);
  }

  /**
   * One table row per column. Every cell is escaped so pipes and newlines cannot break the table.
   */
  public static String formatSchemaForHover(OntoCslBlock block) {
    if (block.schemaColumns.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder("\n\n**Schema**\n\n")
        .append("| Column | Type | Description |\n")
        .append("| :--- | :--- | :--- |");
    for (OntoCslSchemaColumn column : block.schemaColumns) {
      sb.append("\n| ")
          .append(escapeMarkdownTableCell(column.name()))
          .append(" | ")
          .append(escapeMarkdownTableCell(column.type()))
          .append(" | ")
          .append(escapeMarkdownTableCell(column.description()))
          .append(" |");
    }
    return sb.toString();
  }

  public static String formatCacheForHover(OntoCslBlock block) {
    if (block.cacheResults == null) {
      return "";
    }
    return "\n\n**Cache results:** `" + block.cacheResults + "`";
  }

  /**
   * Blank or null bodies are omitted. Over-wide lines keep 57 characters plus "...", so an
   * 80-character line shows as 60 characters. More than six lines keeps the first six and adds a
   * final "..." line. The fence uses "sql" when no language is given, and llm bodies are headed
   * "Prompt".
   */
  public static String formatBodyForHover(String body, String language) {
    if (body == null || body.isBlank()) {
      return "";
    }
    String[] lines = stripCommonIndentLines(normalizeLineEndings(body));
    boolean truncatedLines = lines.length > HOVER_BODY_MAX_LINES;
    int lineLimit = truncatedLines ? HOVER_BODY_MAX_LINES : lines.length;
    String codeFence = language == null || language.isBlank() ? "sql" : language;
    String bodyLabel = "llm".equalsIgnoreCase(language) ? "Prompt" : "Body";

    StringBuilder content = new StringBuilder();
    for (int i = 0; i < lineLimit; i++) {
      if (!content.isEmpty()) {
        content.append('\n');
      }
      String line = lines[i];
      if (line.length() > HOVER_BODY_MAX_LINE_WIDTH) {
        content.append(line, 0, HOVER_BODY_MAX_LINE_WIDTH - ELLIPSIS.length()).append(ELLIPSIS);
      } else {
        content.append(line);
      }
    }
    if (truncatedLines) {
      if (!content.isEmpty()) {
        content.append('\n');
      }
      content.append(ELLIPSIS);
    }

    return "\n\n**" + bodyLabel + "**\n\n" + formatFencedCodeBlock(content.toString(), codeFence);
  }

  /**
   * Newlines become <br>. A pipe gets a backslash unless an odd number of backslashes already
   * precedes it. For example, a|b becomes a\|b, a\|b stays as it is, and a\\|b becomes a\\\|b.
   */
  public static String escapeMarkdownTableCell(String value) {
    if (value == null) {
      return "";
    }
    String normalized = normalizeLineEndings(value);
    StringBuilder result = new StringBuilder(normalized.length());
    int precedingBackslashes = 0;
    for (int i = 0; i < normalized.length(); i++) {
      char current = normalized.charAt(i);
      if (current == '\n') {
        result.append("<br>");
        precedingBackslashes = 0;
        continue;
      }
      if (current == '|' && precedingBackslashes % 2 == 0) {
        result.append('\\');
      }
      result.append(current);
      if (current == '\\') {
        precedingBackslashes++;
      } else {
        precedingBackslashes = 0;
      }
    }
    return result.toString();
  }

  /**
   * The fence is at least three backticks and always one longer than the longest backtick run in
   * the content. Content containing four backticks in a row gets a five-backtick fence, and a null
   * language leaves the info string empty.
   */
  public static String formatFencedCodeBlock(String content, String language) {
    String normalized = normalizeLineEndings(content);
    int fenceLength = Math.max(MIN_CODE_FENCE_LENGTH, longestBacktickRun(normalized) + 1);
    String fence = "`".repeat(fenceLength);
    String info = language == null ? "" : language;
    return fence + info + "\n" + normalized + "\n" + fence;
  }

  private static int longestBacktickRun(String value) {
    int longest = 0;
    int current = 0;
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == '`') {
        current++;
        longest = Math.max(longest, current);
      } else {
        current = 0;
      }
    }
    return longest;
  }

  /**
   * CRLF is replaced first so that it becomes one newline rather than two.
   */
  private static String normalizeLineEndings(String value) {
    return value.replace("\r\n", "\n").replace('\r', '\n');
  }

  public static String compileConstDocumentation(String dirPath, OntoCslConstant constant) {
    return (dirPath != null ? dirPath + "\n\n" : "") + constant.name + " = " + constant.stringValue;
  }

  /**
   * Gives null when the file has no parent directory. Otherwise it gives the Markdown path of that
   * directory, looked up with the throwing getDirectory.
   */
  public static String compileDirPath(AcslContext context, OntoAssetFile f) {
    if (f.getParendDirId() == null) {
      return null;
    }
    return compileHoverForDir(context, context.ontoCslIndex.getDirectory(f.getParendDirId()));
  }

  /**
   * Standard imports give null. A path matching nothing gives "Package not found", several matches
   * give the ambiguity list, and exactly one match gives the package hover.
   */
  public static String compilePackageDocumentation(AcslContext context, OntoCslImport imp) {
    if (OntoCslUtils.isStdImport(imp.path)) {
      return null;
    }
    List<OntoDirectory> options = OntoCslUtils.resolveImports(context, imp.path);
    if (options.isEmpty()) {
      return "Package not found";
    }
    if (options.size() > 1) {
      return OntoCslHoverUtils.compileAmbiguousImport(context, options);
    }

    return OntoCslHoverUtils.compileHover(context, options.getFirst());
  }

  public static String compileAmbiguousImport(AcslContext context, List<OntoDirectory> options) {
    return formatLimitedList("Ambiguous import:", o -> compileHoverForDir(context, o), options);
  }
}
