package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Walks a tree along a path of words. A path fans out: every child a word leads to is tried, depth first, and a
 * dead end backtracks to the next candidate. {@link #navigate} stops at the first node that ends the whole path,
 * {@link #collect} gathers every such node.
 */
public final class TreeNavigator {

  /**
   * One step of a path: hands each node it leads to from {@code node} to {@code next}, and returns true as soon
   * as {@code next} does (the search is over).
   */
  @FunctionalInterface
  public interface Word {
    boolean apply(CslNode node, Predicate<CslNode> next);
  }

  /**
   * Receives the node a path passed through, see {@link Words#out}.
   */
  public static class Output {
    public CslNode t;
  }

  public static final class Words {

    public static final Word UP = (node, next) -> node.getParent() != null && next.test(node.getParent());

    private Words() {
    }

    public static Word assertType(String type) {
      return (node, next) -> node.isType(type) && next.test(node);
    }

    public static Word childOfType(String type) {
      return (node, next) -> anyMatch(node.getChildrenByType(type), next);
    }

    /**
     * No fan-out: leads on only when exactly one child has the type.
     */
    public static Word theOnlyChildOfType(String type) {
      return (node, next) -> {
        List<CslNode> children = node.getChildrenByType(type);
        return children.size() == 1 && next.test(children.get(0));
      };
    }

    public static Word childAtField(String field) {
      return (node, next) -> anyMatch(node.getAllFields(field), next);
    }

    public static Word childrenAtField(String field) {
      return childAtField(field);
    }

    /**
     * Passes when the node is its parent's child under that field.
     */
    public static Word isField(String field) {
      return (node, next) -> node.getParent() != null
          && node.getParent().getAllFields(field).stream().anyMatch(c -> c == node)
          && next.test(node);
    }

    public static Word isTextIgnoreCase(String src, String text) {
      return (node, next) -> node.getText(src).equalsIgnoreCase(text) && next.test(node);
    }

    /**
     * Passes when the sub-path has a result from this node; the position does not move.
     */
    public static Word branch(Word... words) {
      return (node, next) -> walk(node, words, 0, found -> true) && next.test(node);
    }

    public static Word out(Output output) {
      return (node, next) -> {
        output.t = node;
        return next.test(node);
      };
    }

    private static boolean anyMatch(List<CslNode> candidates, Predicate<CslNode> next) {
      for (CslNode candidate : candidates) {
        if (next.test(candidate)) {
          return true;
        }
      }
      return false;
    }
  }

  private TreeNavigator() {
  }

  @Nullable
  public static CslNode navigate(@Nullable CslNode node, Word... words) {
    if (node == null) {
      return null;
    }
    CslNode[] result = new CslNode[1];
    walk(node, words, 0, found -> {
      result[0] = found;
      return true;
    });
    return result[0];
  }

  public static List<CslNode> collect(@Nullable CslNode node, Word... words) {
    List<CslNode> result = new ArrayList<>();
    if (node != null) {
      walk(node, words, 0, found -> {
        result.add(found);
        return false;
      });
    }
    return result;
  }

  @Nullable
  public static String navigateText(String src, @Nullable CslNode node, Word... words) {
    return CslNode.getText(navigate(node, words), src);
  }

  /**
   * The node itself or its nearest ancestor of one of the types.
   */
  @Nullable
  public static CslNode findParentOfType(@Nullable CslNode node, String... types) {
    for (CslNode current = node; current != null; current = current.getParent()) {
      for (String type : types) {
        if (current.isType(type)) {
          return current;
        }
      }
    }
    return null;
  }

  public static CslNode findRoot(CslNode node) {
    CslNode current = node;
    while (current.getParent() != null) {
      current = current.getParent();
    }
    return current;
  }

  public static List<CslNode> childrenByType(String type, CslNode node) {
    return node.getChildrenByType(type);
  }

  /**
   * True inside the body of a source block whose language is {@code llm}, where the text is a prompt rather than SQL.
   */
  public static boolean isInsideLlmPromptBody(@Nullable CslNode node, String src) {
    CslNode child = node;
    for (CslNode current = node == null ? null : node.getParent(); current != null; current = current.getParent()) {
      if (current.isType("csl_SrcBlock")) {
        CslNode inBlock = child;
        return current.getAllFields("body").stream().anyMatch(body -> body == inBlock)
            && navigate(current, Words.childOfType("csl_SrcBlock_header"), Words.childAtField("srcType"),
            Words.isTextIgnoreCase(src, "llm")) != null;
      }
      child = current;
    }
    return false;
  }

  private static boolean walk(CslNode node, Word[] words, int index, Predicate<CslNode> end) {
    if (index == words.length) {
      return end.test(node);
    }
    return words[index].apply(node, next -> walk(next, words, index + 1, end));
  }
}
