/*
 * Suggests attribute names and nested block keywords for the body of an SMDL block, when the
 * cursor is neither in a header nor in an attribute value. complete gathers the attribute names
 * already present in the block and picks the schema field set for the block kind. toKeywordItems
 * then removes the present names. Nested block keywords are added without filtering for top-level
 * entities, domains and domain templates.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.smdl.SmdlSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class TsSmdlCompletionRule_BlockBody implements TsSmdlCompletionRule {

  @Override
  public List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx) {
    TsSmdlAttributeContext attr = ctx.attribute();
    CslNode blockNode = ctx.completionBlock();
    // Returns empty when there is no enclosing block, inside a header, under an unfinished entity
    // header, or while a value is being edited.
    if (ctx.hasIncompleteEntityHeader() || blockNode == null || ctx.isInHeader()
        || (attr != null && attr.inValue())) {
      return List.of();
    }

    Set<String> present =
        TsSmdlCompletionItems.existingAttributeNames(
            blockNode, ctx.src(), attr == null ? null : attr.attrNode());

    List<AcslCompletionItem> items = new ArrayList<>();
    // An entity with no parent header takes entity fields plus entity sub-blocks. An entity under
    // a domain or domain_template reaches the isDomainEntity branch further down, because none of
    // the plain type checks in between match entity.
    if (TsSmdlCompletionRules.isTopLevelEntity(ctx.header(), ctx.parentHeader())) {
      items.addAll(toKeywordItems(SmdlSchema.ENTITY_FIELDS, present, ctx));
      items.addAll(
          TsSmdlCompletionItems.toItems(
              SmdlSchema.ENTITY_BLOCKS, AcslCompletionItem.Kind.KEYWORD, false, ctx));
    } else if ("dimension".equals(ctx.header().type())) {
      items.addAll(toKeywordItems(SmdlSchema.DIMENSION_FIELDS, present, ctx));
    } else if ("measure".equals(ctx.header().type())) {
      items.addAll(toKeywordItems(SmdlSchema.MEASURE_FIELDS, present, ctx));
    } else if ("relationship".equals(ctx.header().type())) {
      items.addAll(toKeywordItems(SmdlSchema.RELATIONSHIP_FIELDS, present, ctx));
    } else if ("domain".equals(ctx.header().type())) {
      items.addAll(toKeywordItems(SmdlSchema.DOMAIN_FIELDS, present, ctx));
      // Nested domain blocks are offered only while no template attribute is present. For example,
      // once template = "x" is written, only the remaining domain fields appear.
      if (!present.contains("template")) {
        items.addAll(
            TsSmdlCompletionItems.toItems(
                SmdlSchema.DOMAIN_BLOCKS, AcslCompletionItem.Kind.KEYWORD, false, ctx));
      }
    } else if ("domain_template".equals(ctx.header().type())) {
      // Domain templates get nested block keywords only, with no attribute fields.
      items.addAll(
          TsSmdlCompletionItems.toItems(
              SmdlSchema.DOMAIN_TEMPLATE_BLOCKS, AcslCompletionItem.Kind.KEYWORD, false, ctx));
    } else if (TsSmdlCompletionRules.isDomainTemplateParameter(ctx.header(), ctx.parentHeader())) {
      items.addAll(toKeywordItems(SmdlSchema.DOMAIN_TEMPLATE_PARAMETER_FIELDS, present, ctx));
    } else if (TsSmdlCompletionRules.isDomainEntity(ctx.header(), ctx.parentHeader())) {
      items.addAll(toKeywordItems(SmdlSchema.DOMAIN_ENTITY_FIELDS, present, ctx));
    } else if (TsSmdlCompletionRules.isDomainFilter(ctx.header(), ctx.parentHeader())) {
      items.addAll(toKeywordItems(SmdlSchema.DOMAIN_FILTER_FIELDS, present, ctx));
    }
    return items;
  }

  /**
   * Removes names already present from the schema set before building non-flagged keyword items.
   */
  private static List<AcslCompletionItem> toKeywordItems(
      Set<String> values, Set<String> present, TsSmdlCompletionContext ctx) {
    return TsSmdlCompletionItems.toItems(
        TsSmdlCompletionItems.minusPresent(values, present),
        AcslCompletionItem.Kind.KEYWORD,
        false,
        ctx);
  }
}
