/*
 * Offers the parameter names of the selected domain template as keys while the cursor is inside
 * the object value of a domain's values attribute. complete reads the template attribute of the
 * enclosing domain block and resolves it to exactly one template. It then lists that template's
 * parameters minus the keys already written. Names that are not bare identifiers, or that equal
 * true, false or null, are quoted through applyQuotes using the text of the node under the cursor.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.SmdlDomainTemplateResolver;
import com.cynerix.treesitter.smdl.SmdlObjectValue;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlDomainTemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TsSmdlCompletionRule_ValuesObjectKey implements TsSmdlCompletionRule {
  /**
   * Parameter names equal to these literals are quoted rather than inserted bare.
   */
  private static final Set<String> HCL_LITERALS = Set.of("true", "false", "null");
  private static final String HCL_NAMESPACE_SEPARATOR = "::";

  @Override
  public List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx) {
    SmdlCstUtils.BlockHeader header = ctx.header();
    TsSmdlAttributeContext attr = ctx.attribute();
    if (header == null
        || !"domain".equals(header.type())
        || attr == null
        || !"values".equals(attr.name())
        || !attr.inValue()) {
      return List.of();
    }
    CslNode expr = attr.attrNode().getFirstChildByType("expression");
    SmdlObjectValue object = SmdlObjectValue.read(expr, ctx.src());
    // Completion stops unless the value is an object literal that contains the cursor.
    if (object == null
        || !TsSmdlCompletionNavigation.isPosWithin(object.node(), ctx.cursorPosition())) {
      return List.of();
    }

    // The name is null unless template is written as a plain string literal.
    String templateName = selectedTemplateName(ctx.completionBlock(), ctx.src());
    List<OntologySmdlDomainTemplate> candidates =
        SmdlDomainTemplateResolver.findCandidates(ctx.project(), templateName);
    // Zero or several matching templates give no suggestions, so parameter sets from different
    // templates are never mixed.
    if (candidates.size() != 1) {
      return List.of();
    }
    OntologySmdlDomainTemplate template = candidates.get(0);

    // Keys already in the object are excluded. Entries without a key are ignored.
    Set<String> existing = new HashSet<>();
    for (SmdlObjectValue.Entry entry : object.entries()) {
      if (entry.key() != null) {
        existing.add(entry.key());
      }
    }

    List<AcslCompletionItem> result = new ArrayList<>();
    Set<String> offered = new HashSet<>();
    template.parameters.forEach(
        param -> {
          // Skips unnamed parameters, names already used as keys, and repeated names within the
          // template, since offered.add returns false on a repeat.
          if (param.name == null || existing.contains(param.name) || !offered.add(param.name)) {
            return;
          }
          // For example, region_id is inserted as is, while true or my key go through applyQuotes.
          String insertText =
              isIdentifier(param.name) && !HCL_LITERALS.contains(param.name)
                  ? param.name
                  : TsSmdlCompletionItems.applyQuotes(
                      param.name, ctx.node().getText(ctx.src()), ctx);
          result.add(
              new AcslCompletionItem(
                  insertText, param.name, AcslCompletionItem.Kind.KEYWORD, null));
        });
    return result;
  }

  /**
   * Follows the template attribute to expression, then literal_value, then string_lit, returning
   * null at the first missing step. For example, template = "sales" yields sales.
   */
  private static String selectedTemplateName(CslNode domain, String src) {
    CslNode attr = SmdlCstUtils.findDirectAttribute(domain, "template", src);
    CslNode expr = attr == null ? null : attr.getFirstChildByType("expression");
    CslNode literal = expr == null ? null : expr.getFirstChildByType("literal_value");
    CslNode str = literal == null ? null : literal.getFirstChildByType("string_lit");
    return str == null ? null : CslTextUtils.stripQuotes(str.getText(src));
  }

  // HCL identifier: may also contain '-' and "::" namespace separators.
  private static boolean isIdentifier(String value) {
    // For example, a-b::c passes: a is a valid start, '-' and b are valid parts, and :: is skipped
    // as a unit. 1x fails on its first code point, and a:b fails because a lone colon is neither.
    if (value.isEmpty()) {
      return false;
    }
    int offset = 0;
    // Works by code point, so a supplementary character counts as one character.
    int codePoint = value.codePointAt(offset);
    if (codePoint != '_' && !Character.isUnicodeIdentifierStart(codePoint)) {
      return false;
    }
    offset += Character.charCount(codePoint);
    while (offset < value.length()) {
      codePoint = value.codePointAt(offset);
      if (codePoint == '-' || Character.isUnicodeIdentifierPart(codePoint)) {
        offset += Character.charCount(codePoint);
        continue;
      }
      // A single ':' that is not followed by another falls through to the rejection below.
      if (value.startsWith(HCL_NAMESPACE_SEPARATOR, offset)) {
        offset += HCL_NAMESPACE_SEPARATOR.length();
        continue;
      }
      return false;
    }
    return true;
  }
}
