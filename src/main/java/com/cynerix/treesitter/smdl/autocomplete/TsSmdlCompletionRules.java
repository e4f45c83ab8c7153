/*
 * Classifies a block by its own header type together with its parent's header. This lets the same
 * keyword, such as entity or filter, be treated differently at top level and inside a domain or
 * domain_template. Each predicate returns false for a null header.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.smdl.SmdlCstUtils;

public final class TsSmdlCompletionRules {
  private TsSmdlCompletionRules() {}

  /**
   * A null parent header marks the block as top level.
   */
  static boolean isTopLevelEntity(
      SmdlCstUtils.BlockHeader header, SmdlCstUtils.BlockHeader parentHeader) {
    return header != null
        && "entity".equals(header.type())
        && parentHeader == null;
  }

  static boolean isDomainEntity(
      SmdlCstUtils.BlockHeader header, SmdlCstUtils.BlockHeader parentHeader) {
    return header != null
        && "entity".equals(header.type())
        && parentHeader != null
        && ("domain".equals(parentHeader.type())
            || "domain_template".equals(parentHeader.type()));
  }

  /**
   * Parameters count only directly under a domain_template, not under a domain.
   */
  static boolean isDomainTemplateParameter(
      SmdlCstUtils.BlockHeader header, SmdlCstUtils.BlockHeader parentHeader) {
    return header != null
        && "parameter".equals(header.type())
        && parentHeader != null
        && "domain_template".equals(parentHeader.type());
  }

  static boolean isDomainFilter(
      SmdlCstUtils.BlockHeader header, SmdlCstUtils.BlockHeader parentHeader) {
    return header != null
        && "filter".equals(header.type())
        && parentHeader != null
        && ("domain".equals(parentHeader.type())
            || "domain_template".equals(parentHeader.type()));
  }
}
