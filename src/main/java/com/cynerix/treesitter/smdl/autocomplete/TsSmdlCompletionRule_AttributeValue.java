/*
 * Offers completions for the value part of an attribute inside an SMDL block. The suggestions
 * depend on the enclosing block's header type and the attribute name. complete first hands an
 * incomplete domain template value to its own item builder. It then stops unless the cursor is in
 * an attribute value under a known header. After that it tries, in order, schema enum lists,
 * domain template names, entity names for a filter's unfiltered list, and entity attribute names
 * for include/exclude lists, and returns the first that applies.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.SmdlListValue;
import com.cynerix.treesitter.smdl.SmdlSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TsSmdlCompletionRule_AttributeValue implements TsSmdlCompletionRule {

  @Override
  public List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx) {
    // Checked before the header and attribute tests, so an incomplete template value gets items
    // even when there is no header or attribute context.
    if (ctx.isIncompleteDomainTemplateValue()) {
      return TsSmdlCompletionItems.incompleteDomainTemplateItems(ctx);
    }

    TsSmdlAttributeContext attr = ctx.attribute();
    SmdlCstUtils.BlockHeader header = ctx.header();
    // Nothing is offered inside a header, under an unfinished entity header, or while the cursor
    // is on an attribute name rather than its value. A null header or attribute also gives an
    // empty list.
    if (ctx.hasIncompleteEntityHeader() || ctx.isInHeader() || header == null || attr == null
        || !attr.inValue()) {
      return List.of();
    }

    // Enum lists take precedence over every other source. For example, type inside a measure block
    // yields the measure type enum as keyword items.
    List<String> enumValues = enumValuesFor(header, ctx.parentHeader(), attr.name());
    if (!enumValues.isEmpty()) {
      return TsSmdlCompletionItems.toItems(
          enumValues, AcslCompletionItem.Kind.KEYWORD, true, ctx);
    }

    if ("domain".equals(header.type()) && "template".equals(attr.name())) {
      return TsSmdlCompletionItems.toItems(
          TsSmdlCompletionItems.domainTemplateNames(ctx.project()),
          AcslCompletionItem.Kind.KEYWORD, true, ctx);
    }

    if (TsSmdlCompletionRules.isDomainFilter(header, ctx.parentHeader())
        && "unfiltered".equals(attr.name())) {
      return completeUnfiltered(ctx, attr);
    }

    if (TsSmdlCompletionRules.isDomainEntity(header, ctx.parentHeader())
        && isDomainEntityAttributeList(attr.name())) {
      // When the cursor sits before the list literal, only an opening bracket is offered. Inside
      // the list, the attribute names of the entity named in the header are offered as columns.
      if (attr.attrNode() != null && ctx.isCursorBeforeList(attr.attrNode())) {
        return TsSmdlCompletionItems.toItems(
            List.of("["), AcslCompletionItem.Kind.KEYWORD, false, ctx);
      }
      return TsSmdlCompletionItems.toItems(
          TsSmdlCompletionItems.entityAttributeNames(ctx.project(), header.name()),
          AcslCompletionItem.Kind.COLUMN, true, ctx);
    }

    return List.of();
  }

  private static boolean isDomainEntityAttributeList(String attributeName) {
    return "include".equals(attributeName) || "exclude".equals(attributeName);
  }

  /**
   * Needs the attribute node, and returns nothing unless the cursor lies within a list value of
   * the unfiltered attribute.
   */
  private static List<AcslCompletionItem> completeUnfiltered(
      TsSmdlCompletionContext ctx, TsSmdlAttributeContext attr) {
    if (attr.attrNode() == null) {
      return List.of();
    }
    if (ctx.isCursorBeforeList(attr.attrNode())) {
      return TsSmdlCompletionItems.toItems(
          List.of("["), AcslCompletionItem.Kind.KEYWORD, false, ctx);
    }

    CslNode expr = attr.attrNode().getFirstChildByType("expression");
    SmdlListValue list = SmdlListValue.read(expr, ctx.src());
    if (list == null || !list.isList()
        || !TsSmdlCompletionNavigation.isPosWithin(list.node(), ctx.cursorPosition())) {
      return List.of();
    }

    // Collects values already in the list, skipping the item under the cursor so the name being
    // typed still matches. If any other item is not a static string, completion is abandoned,
    // because its value cannot be known.
    Set<String> existing = new HashSet<>();
    for (SmdlListValue.Item item : list.items()) {
      if (TsSmdlCompletionNavigation.isPosWithin(item.node(), ctx.cursorPosition())) {
        continue;
      }
      if (!item.isStaticString()) {
        return List.of();
      }
      existing.add(item.decodedValue());
    }

    // Candidates are entity blocks directly inside the parent block that holds the filter, minus
    // names already listed. For example, entities a, b and c with the list ["a", |] yield b and c.
    List<String> entities = SmdlCstUtils.directBlockNames(ctx.parentBlock(), "entity", ctx.src())
        .stream()
        .filter(name -> !existing.contains(name))
        .toList();
    return TsSmdlCompletionItems.toItems(entities, AcslCompletionItem.Kind.TABLE, true, ctx);
  }

  /**
   * Returns a mutable copy of the matching enum, or an immutable empty list when no rule matches.
   * The parameter type rule checks the parent header, because a parameter block only counts inside
   * a domain_template.
   */
  private static List<String> enumValuesFor(
      SmdlCstUtils.BlockHeader header, SmdlCstUtils.BlockHeader parentHeader,
      String attributeName) {
    String blockType = header.type();
    if ("dimension".equals(blockType)
        && "type".equals(attributeName)) {
      return new ArrayList<>(SmdlSchema.DIMENSION_TYPE_ENUM);
    }
    if ("measure".equals(blockType)
        && "type".equals(attributeName)) {
      return new ArrayList<>(SmdlSchema.MEASURE_TYPE_ENUM);
    }
    if ("measure".equals(blockType)
        && "aggregation_type".equals(attributeName)) {
      return new ArrayList<>(SmdlSchema.MEASURE_AGGREGATION_TYPE_ENUM);
    }
    if ("relationship".equals(blockType)
        && "type".equals(attributeName)) {
      return new ArrayList<>(SmdlSchema.RELATIONSHIP_TYPE_ENUM);
    }
    if (TsSmdlCompletionRules.isDomainTemplateParameter(header, parentHeader)
        && "type".equals(attributeName)) {
      return new ArrayList<>(SmdlSchema.DOMAIN_TEMPLATE_PARAMETER_TYPE_ENUM);
    }
    return List.of();
  }
}
