package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * One lint rule; {@link TsLinter} asks it about every node of the tree. A rule only runs when enabled.
 *
 * <p>{@link TsLinterConfigUtils} builds the configuration schema from the boolean and enum instance fields of a
 * rule class and its superclasses, and sets them from linter.toml by name; so a rule's settings are exactly such
 * fields, and this class holds no others beside severity and ruleName.</p>
 */
@Getter
@Setter
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public abstract class TsLinterRule {

    @Builder.Default
    private TsLinterSeverity severity = TsLinterSeverity.WARNING;
    private String ruleName;
    private boolean enabled;

    /**
     * A builder holding this rule's settings; every concrete rule gets it from its own {@code @SuperBuilder}.
     */
    public abstract TsLinterRuleBuilder<?, ?> toBuilder();

    /**
     * Reports about node, or null (or an empty list) when there is nothing to say.
     */
    @Nullable
    public abstract List<TsLinterReport> getReports(CslNode node, String src);

    @Nullable
    public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext context) {
        return getReports(node, src);
    }
}
