/*
 * Base type for lexer tokens. Each token holds the whole scanned text plus its own start and end,
 * so getBody and rewriting cut from the same string. rewriteBody walks the children in order,
 * copying the untouched text between them and splicing in replacements. removeTokensFromBody and
 * replaceTokensInBody differ only in the function they pass.
 */
package com.quabevel.lexer.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A region of a scanned text. Positions are offsets into the whole text that was scanned, the end
 * exclusive; children lie inside the region in text order.
 */
public abstract class Token {
  private final String text;
  private final int startPos;
  private final int endPos;
  private final List<Token> children;

  protected Token(String text, int startPos, int endPos, List<Token> children) {
    this.text = text;
    this.startPos = startPos;
    this.endPos = endPos;
    // List.copyOf rejects null elements and detaches the token from later changes to the caller's
    // list.
    this.children = List.copyOf(children);
  }

  public String getBody() {
    return text.substring(startPos, endPos);
  }

  public int getStartPos() {
    return startPos;
  }

  public int getEndPos() {
    return endPos;
  }

  public List<Token> getChildren() {
    return children;
  }

  /** The end counts as inside, so a cursor right after a statement's semicolon selects it. */
  public boolean containsPosition(int pos) {
    // A position equal to one token's end and to the next token's start lies inside both.
    return startPos <= pos && pos <= endPos;
  }

  public boolean isBeforeOrEq(int pos) {
    return endPos <= pos;
  }

  public <T extends Token> List<T> getChildrenRecursively(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Token child : children) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      // Matches are collected depth first in text order, and a matching child is still searched
      // for matching descendants.
      found.addAll(child.getChildrenRecursively(type));
    }
    return found;
  }

  /** The body without the descendants that match. */
  public String removeTokensFromBody(Predicate<Token> toRemove) {
    return rewriteBody(token -> toRemove.test(token) ? "" : null);
  }

  /** The body with each descendant that is a key replaced by its value. */
  public String replaceTokensInBody(Map<Token, String> replacements) {
    return rewriteBody(replacements::get);
  }

  /** A null replacement keeps the token and looks into its children. */
  private String rewriteBody(Function<Token, String> replacement) {
    StringBuilder sb = new StringBuilder();
    int copiedTo = rewrite(this, replacement, sb, startPos);
    sb.append(text, copiedTo, endPos);
    return sb.toString();
  }

  private int rewrite(Token token, Function<Token, String> replacement, StringBuilder sb, int from) {
    // copiedTo only moves forward, so children must be in text order and must not overlap. For
    // 'SELECT $a, $b' with $a mapped to '1', the result is 'SELECT 1, $b'.
    int copiedTo = from;
    for (Token child : token.children) {
      String replaced = replacement.apply(child);
      if (replaced == null) {
        copiedTo = rewrite(child, replacement, sb, copiedTo);
      } else {
        sb.append(text, copiedTo, child.startPos).append(replaced);
        copiedTo = child.endPos;
      }
    }
    return copiedTo;
  }
}
