/*
 * Contributes no tools, only one skill whose instructions and three syntax samples reach the model
 * when it loads the skill. The skill is built once into a static constant and shared by every
 * instance of the plugin.
 */
package com.quabevel.core.assistantai.agentv2.core.plugin;

import com.quabevel.core.assistantai.agentv2.api.MermaidPlugin;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;

import java.util.List;

/** Teaches the agent, as a loadable skill, to answer with Mermaid diagrams that the client renders. */
public class SkillMermaidPlugin implements MermaidPlugin {

    /**
     * Resource names match the keyword that opens each sample, so the model can ask load_resource
     * for the diagram type it is drawing. Each sample shows a minimal diagram followed by one line
     * of syntax notes, and the builder's copies make the shared constant unmodifiable.
     */
    private static final SkillDefinition SKILL = SkillDefinition.builder("mermaid")
            .description("Draw diagrams (flowcharts, entity-relationship and sequence diagrams) as Mermaid code")
            .instructions("""
                    ## Mermaid diagrams
                    - Put each diagram in its own fenced code block tagged `mermaid`; the client renders it.
                    - Use diagrams for structure and flow: table relationships, pipelines, processes, call sequences.
                    - Never chart data values with Mermaid; results of a query are charted by the tool that ran it.
                    - Keep node ids short and alphanumeric; put labels with spaces or symbols in double quotes.
                    - Read the syntax reference of the diagram type with `load_resource` when unsure.
                    """)
            .resource("flowchart", """
                    flowchart LR
                        A["Source table"] --> B{"Valid?"}
                        B -->|yes| C["Load"]
                        B -->|no| D["Reject"]
                    Directions: TB, BT, LR, RL. Arrows: -->, ---, -.->, ==>. Subgroups: subgraph id ["Title"] ... end.
                    """)
            .resource("erDiagram", """
                    erDiagram
                        CUSTOMER ||--o{ ORDER : places
                        ORDER ||--|{ ORDER_LINE : contains
                        CUSTOMER {
                            int id PK
                            string name
                        }
                    Cardinality: |o zero or one, || exactly one, }o zero or more, }| one or more.
                    """)
            .resource("sequenceDiagram", """
                    sequenceDiagram
                        participant U as User
                        participant S as Server
                        U->>S: request
                        S-->>U: response
                    Arrows: ->> solid, -->> dashed. Blocks: loop, alt/else, opt, par ... end.
                    """)
            .build();

    @Override
    public String id() {
        // Happens to equal the skill's name, but the two are set separately.
        return "mermaid";
    }

    @Override
    public List<SkillDefinition> skills() {
        // Always returns the same single skill object.
        return List.of(SKILL);
    }
}
