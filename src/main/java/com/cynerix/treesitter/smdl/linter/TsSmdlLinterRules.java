/*
 * Builds one shared linter for SMDL sources. It is a single static TsLinter of the DEFAULT type,
 * holding a fixed list of rule instances created once when the class loads. Callers use LINTER
 * directly, and the private constructor keeps the class from being instantiated.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.lab.linter.TsLinter;

import java.util.List;

public final class TsSmdlLinterRules {
    private TsSmdlLinterRules() {
    }

    /**
     * The rules are handed to TsLinter in the order of this list. List.of rejects null elements
     * and the resulting list cannot be changed, so adding or removing a rule means editing this
     * call. Each rule is constructed once and shared by every use of LINTER, so any state a rule
     * keeps in its own fields is shared across runs.
     */
    public static final TsLinter LINTER = new TsLinter(
        TsLinter.TsLinterType.DEFAULT,
        List.of(
            new TsSmdlLinterRule_SyntaxError(),
            new TsSmdlLinterRule_UnknownBlock(),
            new TsSmdlLinterRule_DuplicateField(),
            new TsSmdlLinterRule_UnknownField(),
            new TsSmdlLinterRule_InvalidEnumValue(),
            new TsSmdlLinterRule_UnknownEntity(),
            new TsSmdlLinterRule_DuplicateProjectDeclaration(),
            new TsSmdlLinterRule_DuplicateLabel(),
            new TsSmdlLinterRule_EntitySource(),
            new TsSmdlLinterRule_RequiredField(),
            new TsSmdlLinterRule_InvalidFieldType(),
            new TsSmdlLinterRule_UnfilteredStructure(),
            new TsSmdlLinterRule_UnfilteredEntityReference(),
            new TsSmdlLinterRule_UnknownDomainTemplate(),
            new TsSmdlLinterRule_DomainTemplateMode(),
            new TsSmdlLinterRule_TemplateValuesStructure(),
            new TsSmdlLinterRule_TemplateValuesContract(),
            new TsSmdlLinterRule_TemplatePlaceholderDeclaration(),
            new TsSmdlLinterRule_TemplatePlaceholderResolution(),
            new TsSmdlLinterRule_RequiredNestedDeclaration(),
            new TsSmdlLinterRule_DuplicateEntityAttribute(),
            new TsSmdlLinterRule_DuplicateNestedDeclaration(),
            new TsSmdlLinterRule_DomainEntityIncludeExclude(),
            new TsSmdlLinterRule_UnknownEntityAttribute()
        )
    );
}
