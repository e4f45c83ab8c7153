/*
 * Checks each as_alias node against the explicit_as setting and offers a text edit. With
 * explicit_as on, AS is inserted before the alias name; with it off, the span from AS up to the
 * name is deleted.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Table and column aliases are written with AS (explicit_as, the default) or without it.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AliasingType extends TsLinterRule {

    @Builder.Default
    private boolean explicit_as = true;

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("as_alias")) {
            return null;
        }
        CslNode name = node.getField("alias_name");
        CslNode as = node.getFirstChildByType("kw_as");
        // The alias already conforms when having kw_as equals explicit_as, e.g. AS present and
        // explicit_as true gives true == true. A missing alias_name is skipped because both fixes
        // are placed relative to it.
        if (name == null || (as != null) == explicit_as) {
            return null;
        }
        if (explicit_as) {
            return List.of(new TsLinterReport(this, "Alias should use the AS keyword", node,
                new TsLinterFix("Add AS", SqlLintUtils.before(name), SqlLintUtils.keywordOfQuery(node, src, "as") + " ")));
        }
        // Reaching this line means explicit_as is false and kw_as is present, so the removed range
        // runs from AS up to the name.
        return List.of(new TsLinterReport(this, "Alias should not use the AS keyword", node,
            new TsLinterFix("Remove AS", SqlLintUtils.upTo(as, name), "")));
    }
}
