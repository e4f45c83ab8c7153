/*
 * Runs sources through the linter service and checks that the CSL syntax error rule reports each
 * malformed construct once, at the expected token.
 */
package com.cynerix.treesitter.csl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.linter.TsLinter;
import com.cynerix.treesitter.lab.linter.TsLinterRule;
import com.cynerix.treesitter.lab.linter.TsLinterRule_CslSyntaxError;
import com.cynerix.treesitter.lab.linter.TsLinterService;

import java.util.List;

import org.junit.jupiter.api.Test;

class CslSyntaxErrorTest {

    @Test
    void reportsEachMalformedConstructAtItsToken() {
        // Each case pairs a source with the exact text of every flagged range: a constant without
        // a value, a block without #+begin, a block never closed, empty and unclosed expressions,
        // and an import followed by extra text.
        assertEquals(List.of("="), flagged("#+const\nx = ;\n"));
        assertEquals(List.of("#+src sql A()"), flagged("#+src sql A()\n#+end\n"));
        assertEquals(List.of("#+begin"), flagged("#+src sql A()\n#+begin\nselect {{ B() }} from t\n"));
        assertEquals(List.of("{{ }}", "("), flagged("#+src sql A()\n#+begin\nselect {{ }}, {{ F( }}\n#+end\n"));
        assertEquals(List.of("\"std/test\""), flagged("#+import \"std/test\" now\nselect 1;\n"));
    }

    @Test
    void loopErrorsAreReportedAtTheLoopMarker() {
        String src = "#+src llm A(xs)\n#+begin\nList\n#+for x in xs\n- {{ x( }}\n#+end\n#+end\n";
        assertEquals(List.of("#+for"), flagged(src));
        // A loop line that does not parse is one error; its #+end is not reported again.
        assertEquals(List.of("#+for"), flagged(src.replace("x in xs", "in xs").replace("x( }}", "x }}")));
        // A collection left open at the line end stops there; the lines below stay the loop's body.
        assertEquals(List.of("#+for"), flagged(src.replace("x in xs", "x in [1,").replace("x( }}", "x }}")));
    }

    /**
     * Lints with only the syntax error rule enabled and maps each report back to source text; the
     * ranges count two bytes per character, hence the division by 2.
     */
    private static List<String> flagged(String src) {
        TsLinterRule rule = new TsLinterRule_CslSyntaxError();
        rule.setEnabled(true);
        return new TsLinterService(SqlDialect.POSTGRES)
            .lint(null, new TsLinter(TsLinter.TsLinterType.DEFAULT, List.of(rule)), src, src).stream()
            .map(report -> src.substring(report.getRange().start_byte / 2, report.getRange().end_byte / 2))
            .toList();
    }
}
