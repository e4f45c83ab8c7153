/*
 * Tests PermissionGate with a RuleBasedPermissionGuard for session s1 followed by a DoomLoopGuard.
 * User records each permission string it is asked, written as tool:key, and always gives one fixed
 * answer; Decisions keeps session decisions in a map. The tests show that the first matching rule
 * decides, that ALLOW rules yield ALLOW_SESSION, that a stored ALLOW_SESSION skips the question,
 * that a denial stops the chain, and that the loop guard asks on a repeated call.
 */
package com.quabevel.core.assistantai.agentv2.core.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.core.assistantai.agentv2.api.ConfirmResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.SessionPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PermissionGateTest {

    /** Records what the user is asked and answers with a fixed result. */
    private static final class User implements PermissionGuard.PermissionContext {
        /**
         * Asked strings in order, for example "web_fetch:*" or "doom_loop:q".
         */
        final List<String> asked = new ArrayList<>();
        final PermissionResult answer;

        User(PermissionResult answer) {
            this.answer = answer;
        }

        @Override
        public PermissionResult ask(String toolName, String permission) {
            asked.add(permission);
            return answer;
        }

        @Override
        public ConfirmResult confirm(String content, boolean adjustable) {
            // Any confirmation request fails the test, since no rule here needs one.
            throw new AssertionError("no confirmation expected");
        }
    }

    private static final class Decisions implements SessionPermission {
        final Map<String, PermissionResult> stored = new HashMap<>();

        @Override
        public Optional<PermissionResult> findPermissionDecision(String sessionId, String permission) {
            // The key joins session id and permission with "|", so "s1" and "other:k" become
            // "s1|other:k".
            return Optional.ofNullable(stored.get(sessionId + "|" + permission));
        }

        @Override
        public void savePermissionDecision(String sessionId, String permission, PermissionResult result) {
            stored.put(sessionId + "|" + permission, result);
        }
    }

    /**
     * One store per test; each gate built by gate() reuses it, so a decision saved for s1 is seen
     * by every later gate in the same test.
     */
    private final Decisions decisions = new Decisions();

    private PermissionGate gate(List<PermissionRule> rules) {
        // The rule guard runs first and the loop guard is added after it, which is the order
        // denialStopsTheChainBeforeLaterGuardsAsk depends on.
        return new PermissionGate(List.of(new RuleBasedPermissionGuard(rules, "s1", decisions)), null)
                .extend(List.of(new DoomLoopGuard()));
    }

    @Test
    void firstMatchingRuleDecidesWithoutAsking() {
        var user = new User(PermissionResult.ALLOW);
        var rules = List.of(
                new PermissionRule("execute_sql", List.of(new PermissionRule.PermissionParameter("sql", "drop*")),
                        PermissionRule.PermissionType.DENY),
                new PermissionRule("execute_*", PermissionRule.PermissionType.ALLOW));

        // "drop table t" matches drop*, so the first rule denies; "select 1" fails that pattern
        // and falls to execute_*, whose ALLOW is returned as ALLOW_SESSION.
        assertEquals(PermissionResult.DENY, gate(rules).check("execute_sql", "*", Map.of("sql", "drop table t"), user));
        assertEquals(PermissionResult.ALLOW_SESSION, gate(rules).check("execute_sql", "*", Map.of("sql", "select 1"), user));
        assertEquals(List.of(), user.asked);
    }

    @Test
    void unmatchedOrAskRuleAsksUnlessTheSessionAllowedItForGood() {
        var user = new User(PermissionResult.ALLOW);
        var rules = List.of(new PermissionRule("web_fetch", PermissionRule.PermissionType.ASK));

        assertEquals(PermissionResult.ALLOW, gate(rules).check("web_fetch", "*", Map.of(), user));
        assertEquals(PermissionResult.ALLOW, gate(rules).check("other", "k", Map.of(), user));
        // Both the ASK rule and the tool that matches no rule go to the user, and each is recorded
        // once.
        assertEquals(List.of("web_fetch:*", "other:k"), user.asked);

        // With ALLOW_SESSION stored for s1 and other:k, the gate answers from the store and the
        // asked count stays at 2.
        decisions.savePermissionDecision("s1", "other:k", PermissionResult.ALLOW_SESSION);
        assertEquals(PermissionResult.ALLOW_SESSION, gate(rules).check("other", "k", Map.of(), user));
        assertEquals(2, user.asked.size());
    }

    @Test
    void denialStopsTheChainBeforeLaterGuardsAsk() {
        var user = new User(PermissionResult.DENY);
        var gate = gate(List.of(new PermissionRule("ask_question", PermissionRule.PermissionType.ALLOW)));

        // The rule guard asks (no rule for "t") and the user refuses: the loop guard is never reached.
        for (int i = 0; i < 3; i++) {
            assertEquals(PermissionResult.DENY, gate.check("t", "*", Map.of("a", 1), user));
        }
        // The DENY answer is not stored, so each identical call asks again.
        assertEquals(List.of("t:*", "t:*", "t:*"), user.asked);
    }

    @Test
    void loopGuardAsksFromTheThirdIdenticalCallOfOneIteration() {
        var user = new User(PermissionResult.DENY);
        // ALLOW_ALL lets the rule guard pass every call without asking, so only the loop guard can
        // ask.
        var gate = gate(List.of(PermissionRule.ALLOW_ALL));

        assertEquals(PermissionResult.ALLOW_SESSION, gate.check("q", "*", Map.of("sql", "a"), user));
        assertEquals(PermissionResult.ALLOW_SESSION, gate.check("q", "*", Map.of("sql", "a"), user));
        assertEquals(PermissionResult.ALLOW_SESSION, gate.check("q", "*", Map.of("sql", "b"), user));
        // The fourth call is the third with sql a; the call with b in between does not reset the
        // count, so the loop guard asks doom_loop:q once and the user's DENY is returned.
        assertEquals(PermissionResult.DENY, gate.check("q", "*", Map.of("sql", "a"), user));
        assertEquals(List.of("doom_loop:q"), user.asked);
    }
}
