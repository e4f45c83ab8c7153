/*
 * Ordered list of plan steps, each with an id, a title and a weight. Null input becomes an empty
 * plan, and none() returns one shared empty instance.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

public record PhasePlan(List<Step> steps) {

    public PhasePlan {
        // Copies the list so that later changes by the caller do not leak in; List.copyOf rejects
        // null steps.
        steps = steps == null ? List.of() : List.copyOf(steps);
    }

    public record Step(String id, String title, int weight) {
        /**
         * Steps default to weight 1.
         */
        public Step(String id, String title) {
            this(id, title, 1);
        }
    }

    private static final PhasePlan NONE = new PhasePlan(List.of());

    public static PhasePlan none() {
        return NONE;
    }

    public static PhasePlan of(Step... steps) {
        return new PhasePlan(List.of(steps));
    }

    public boolean isEmpty() {
        return steps.isEmpty();
    }
}
