/*
 * Detects an entity header being typed before the parser can form a block, working on the raw
 * source text around the cursor. find scans back from the cursor to the nearest newline or brace.
 * It requires the text to read entity, then whitespace, then a one-word or open-quoted name. It
 * takes the domain context from the parsed parent block when one exists, and otherwise from an
 * incomplete domain or domain_template header in the tree. It also flags a quoted name with no
 * closing quote later on the same line.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.smdl.SmdlCstUtils;

public final class TsSmdlIncompleteEntityHeaders {

  private TsSmdlIncompleteEntityHeaders() {}

  static TsSmdlIncompleteEntityHeader find(TsSmdlCompletionContext ctx) {
    String nameFragment = incompleteEntityNameFragment(ctx);
    if (nameFragment == null) {
      return null;
    }
    // For example, entity "sal| is dangling when no quote follows the cursor on that line, while
    // entity "sal|es" is not.
    boolean danglingQuote = nameFragment.startsWith("\"") && !hasQuoteBeforeLineEnd(ctx);

    CslNode block = TreeNavigator.findParentOfType(ctx.node(), "block");
    if (block != null) {
      SmdlCstUtils.BlockHeader header = SmdlCstUtils.readBlockHeader(block, ctx.src());
      // A cursor inside an already parsed entity header returns null, so it is not reported as
      // incomplete.
      if ("entity".equals(header.type())
          && TsSmdlCompletionNavigation.isInHeader(ctx.node(), block)) {
        return null;
      }
      return new TsSmdlIncompleteEntityHeader(
          isDomainEntityParent(header.type()), danglingQuote);
    }

    // With no enclosing block, the domain flag comes from whether an unfinished domain or
    // domain_template header is found for the node.
    return new TsSmdlIncompleteEntityHeader(
        TsSmdlCompletionNavigation.hasIncompleteBlockHeader(
                ctx.node(), "domain", ctx.src())
            || TsSmdlCompletionNavigation.hasIncompleteBlockHeader(
                ctx.node(), "domain_template", ctx.src()),
        danglingQuote);
  }

  private static String incompleteEntityNameFragment(TsSmdlCompletionContext ctx) {
    int start = findIncompleteHeaderStart(ctx);
    // The cursor is clamped to the source length, and leading indentation is dropped before
    // matching.
    String line = ctx.src().substring(start, Math.min(ctx.cursorPosition(), ctx.src().length()))
        .stripLeading();
    if (!isIncompleteEntityHeaderLine(line)) {
      return null;
    }
    String fragment = line.substring("entity".length()).stripLeading();
    if (fragment.startsWith("\"")) {
      // A quoted fragment qualifies only while its closing quote is not yet typed. For example,
      // entity "sales" returns null.
      return fragment.indexOf('"', 1) == -1 ? fragment : null;
    }
    // An unquoted name must be a single word, so entity sales x returns null. An empty name after
    // entity and a space still qualifies.
    return containsWhitespace(fragment) ? null : fragment;
  }

  private static int findIncompleteHeaderStart(TsSmdlCompletionContext ctx) {
    int start = Math.min(ctx.cursorPosition(), ctx.src().length());
    // Stops after a newline, carriage return or brace, so a header typed right after { on the same
    // line is still found.
    while (start > 0 && !isIncompleteHeaderBoundary(ctx.src().charAt(start - 1))) {
      start--;
    }
    return start;
  }

  private static boolean hasQuoteBeforeLineEnd(TsSmdlCompletionContext ctx) {
    for (int i = Math.min(ctx.cursorPosition(), ctx.src().length()); i < ctx.src().length(); i++) {
      char current = ctx.src().charAt(i);
      if (current == '\n' || current == '\r') {
        return false;
      }
      if (current == '"') {
        return true;
      }
    }
    return false;
  }

  private static boolean isIncompleteHeaderBoundary(char current) {
    return current == '\n' || current == '\r' || current == '{' || current == '}';
  }

  /**
   * Requires whitespace after entity, so neither entityFoo nor the bare word entity matches.
   */
  private static boolean isIncompleteEntityHeaderLine(String line) {
    return line.startsWith("entity")
        && line.length() > "entity".length()
        && Character.isWhitespace(line.charAt("entity".length()));
  }

  private static boolean containsWhitespace(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (Character.isWhitespace(text.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isDomainEntityParent(String blockType) {
    return "domain".equals(blockType)
        || "domain_template".equals(blockType);
  }
}
