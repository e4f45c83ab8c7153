/*
 * Reports each ERROR node outside CSL constructs as a plain syntax error, leaving CSL errors to
 * the CSL rule and skipping errors whose parent is a notCslSentence node.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.google.common.collect.ImmutableList;

import java.util.List;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public class TsLinterRule_SyntaxError extends TsLinterRule {

    public TsLinterRule_SyntaxError() {
        setSeverity(TsLinterSeverity.ERROR);
    }

    @Override
    public List<TsLinterReport> getReports(CslNode curNode, final String src) {
        if (curNode.isType("ERROR") && !TsLinterRule_CslSyntaxError.isInsideCslConstruct(curNode)) {
            if (curNode.getParent() != null && curNode.getParent().isType("notCslSentence")) {
                return null;
            }
            return ImmutableList.of(new TsLinterReport("Syntax error", getSeverity(), curNode, null));
        }
        return null;
    }
}
