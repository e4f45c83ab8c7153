package com.cynerix.treesitter.lab.linter;

import javax.annotation.Nullable;

/**
 * Hover documentation of one key of the linter configuration.
 *
 * @param codeAction the rule offers a quick fix
 */
public record LinterHoverText(String name, @Nullable String description, boolean codeAction) {
}
