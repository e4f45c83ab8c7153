/*
 * Reads SMDL syntax trees: a block header gives a block's type keyword and name, and the direct
 * helpers list or look up blocks and attributes that sit straight inside an owner's body, never
 * nested deeper. directBlockNames combines both, reading each direct block's header to collect the
 * names of one block type.
 */
package com.cynerix.treesitter.smdl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SmdlCstUtils {
  private SmdlCstUtils() {
  }

  public static BlockHeader readBlockHeader(CslNode block, String src) {
    String type = null;
    CslNode typeNode = null;
    CslNode nameNode = null;

    // Only children before block_start form the header: the first identifier is the type, and the
    // next identifier or string literal is the name, so dimension "revenue" { gives type dimension
    // and name revenue. Either stays null when absent.
    for (CslNode child : block.getAllChildren()) {
      if (child.isType("block_start")) {
        break;
      }
      if (type == null && child.isType("identifier")) {
        type = child.getText(src);
        typeNode = child;
      } else if (nameNode == null && isBlockNameNode(child)) {
        nameNode = child;
      }
    }

    String name = nameNode == null ? null : CslTextUtils.stripQuotes(nameNode.getText(src));
    return new BlockHeader(type, name, typeNode, nameNode, block);
  }

  public static List<CslNode> directBlocks(CslNode owner) {
    return directBodyChildren(owner, "block");
  }

  public static List<CslNode> directAttributes(CslNode owner) {
    return directBodyChildren(owner, "attribute");
  }

  public static CslNode findDirectAttribute(CslNode owner, String name, String src) {
    if (name == null) {
      return null;
    }
    // Returns the first attribute whose leading identifier equals the name exactly, or null.
    for (CslNode attribute : directAttributes(owner)) {
      var nameNode = attribute.getFirstChildByType("identifier");
      if (nameNode != null && name.equals(nameNode.getText(src))) {
        return attribute;
      }
    }
    return null;
  }

  public static List<String> directBlockNames(CslNode owner, String type, String src) {
    if (type == null) {
      return List.of();
    }
    // A LinkedHashSet drops repeated names while keeping first-seen order; blocks without a name
    // are skipped.
    Set<String> names = new LinkedHashSet<>();
    for (CslNode block : directBlocks(owner)) {
      var header = readBlockHeader(block, src);
      if (type.equals(header.type()) && header.name() != null) {
        names.add(header.name());
      }
    }
    return List.copyOf(names);
  }

  private static List<CslNode> directBodyChildren(CslNode owner, String type) {
    if (owner == null) {
      return List.of();
    }
    // Only the owner's first body child is searched; a null owner or missing body gives an empty
    // list.
    var body = owner.getFirstChildByType("body");
    if (body == null) {
      return List.of();
    }
    return body.getAllChildren().stream()
        .filter(child -> child.isType(type))
        .toList();
  }

  private static boolean isBlockNameNode(CslNode node) {
    return node.isType("string_lit") || node.isType("identifier");
  }

  public record BlockHeader(
      String type,
      String name,
      CslNode typeNode,
      CslNode nameNode,
      CslNode blockNode) {
    /**
     * Gives a node to point at even when the header had no name.
     */
    public CslNode nameNodeOrBlock() {
      return nameNode == null ? blockNode : nameNode;
    }
  }
}
