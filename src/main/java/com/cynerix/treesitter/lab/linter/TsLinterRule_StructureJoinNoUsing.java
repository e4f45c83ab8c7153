/*
 * Reports the USING clause of a join. When both join sides yield a reference name via
 * SqlLintUtils.referenceName, it also builds an ON condition that equates each USING column on the
 * two sides, and the fix replaces the USING clause with it.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A join with USING (...). When both sides are single tables or sub-queries the fix writes the ON condition.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureJoinNoUsing extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("from_item_join") || node.getFirstChildByType("using_clause") == null) {
            return null;
        }
        CslNode using = node.getFirstChildByType("using_clause");
        return List.of(new TsLinterReport(this, "Use ON instead of USING in joins", using, fix(node, using, src)));
    }

    private static TsLinterFix fix(CslNode join, CslNode using, String src) {
        CslNode left = join.getField("left") == null ? null : SqlLintUtils.referenceName(join.getField("left"));
        CslNode right = join.getField("right") == null ? null : SqlLintUtils.referenceName(join.getField("right"));
        List<CslNode> columns = using.getChildrenByType("simple_identifier");
        // A side without a name, or a USING list with no simple identifiers, leaves the report
        // without a fix.
        if (left == null || right == null || columns.isEmpty()) {
            return null;
        }
        CslNode keyword = using.getFirstChildByType("kw_using");
        List<String> conditions = new ArrayList<>();
        for (CslNode column : columns) {
            String name = column.getText(src);
            // Column names are copied as written, and each qualifier is the text of that side's
            // reference name.
            conditions.add(left.getText(src) + "." + name + " = " + right.getText(src) + "." + name);
        }
        // For a JOIN b USING (id, day) this gives ON a.id = b.id AND a.day = b.day, with ON and
        // AND spelled like the USING keyword.
        String text = SqlLintUtils.keywordLike(keyword, src, "on") + " "
            + String.join(" " + SqlLintUtils.keywordLike(keyword, src, "and") + " ", conditions);
        return new TsLinterFix("Replace USING with ON", SqlLintUtils.range(using, using), text);
    }
}
