/*
 * Immutable description of a column for autocomplete: a real table column, an alias of another
 * column, a column re-exposed by a query with a link to its base, a struct field, or a function
 * result. Factory methods fill the record for each kind. The compact constructor forbids setting
 * both an owning table and declaredIn, and it requires identifier semantics. Factories without a
 * source location use a null file id and definition position -1.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.TreeSitterException;

public record AcslDboColumn(
        AcslDboTable table,
        String name,
        AcslDboColumn aliasTo,
        AcslDboColumn baseColumn,
        QuerySemantics declaredIn,
        String type,
        String description,
        String functionSummary,
        int position,
        AcslDboColumn.IdentifierSemantics identifierSemantics,
        String definitionFileId,
        int definitionPosition)
{
    /**
     * LLM_SCHEMA marks columns built from an LLM block's schema, which
     * usesLlmSchemaIdentifierSemantics reports.
     */
    public enum IdentifierSemantics
    {
        PLATFORM,
        LLM_SCHEMA
    }

    public AcslDboColumn {
        if (table != null && declaredIn != null) {
            throw new TreeSitterException("Should not use both table and declaredIn");
        }
        if (identifierSemantics == null) {
            throw new TreeSitterException("Identifier semantics must be specified");
        }
    }

    /**
     * Copies type, description, summary, semantics and definition location from the base. The
     * position resets to 0, and the table stays null because declaredIn is set.
     */
    public static AcslDboColumn semanticColumn(QuerySemantics declaredIn, AcslDboColumn baseColumn) {
        return new AcslDboColumn(
            null,
            baseColumn.name(),
            null,
            baseColumn,
            declaredIn,
            baseColumn.type,
            baseColumn.description(),
            baseColumn.functionSummary(),
            0,
            baseColumn.identifierSemantics(),
            baseColumn.definitionFileId(),
            baseColumn.definitionPosition()
        );
    }

    public static AcslDboColumn semanticColumn(QuerySemantics declaredIn, String name) {
        return new AcslDboColumn(null, name, null, null, declaredIn, null, null, null, 0, IdentifierSemantics.PLATFORM, null, -1);
    }

    public static AcslDboColumn struct(QuerySemantics declaredIn, String name, String type) {
        return new AcslDboColumn(null, name, null, null, declaredIn, type, null, null, 0, IdentifierSemantics.PLATFORM, null, -1);
    }

    /**
     * A function result has no name, only a summary.
     */
    public static AcslDboColumn function(QuerySemantics declaredIn, String summary) {
        return new AcslDboColumn(null, null, null, null, declaredIn, null, null, summary, 0, IdentifierSemantics.PLATFORM, null, -1);
    }

    public static AcslDboColumn dbColumn(AcslDboTable table, String name, String type) {
        return new AcslDboColumn(table, name, null, null, null, type, null, null, 0, IdentifierSemantics.PLATFORM, null, -1);
    }

    /**
     * Type, description and summary come from the target when there is one; a null target leaves
     * them null.
     */
    public static AcslDboColumn alias(String name, AcslDboColumn aliasTo, QuerySemantics declaredIn) {
        return new AcslDboColumn(
            null,
            name,
            aliasTo,
            null,
            declaredIn,
            aliasTo != null ? aliasTo.type() : null,
            aliasTo != null ? aliasTo.description() : null,
            aliasTo != null ? aliasTo.functionSummary : null,
            0,
            IdentifierSemantics.PLATFORM,
            null,
            -1
        );
    }

    /**
     * Follows aliasTo until reaching a column that is not an alias.
     */
    public AcslDboColumn resolveAlias() {
        return aliasTo == null ? this : aliasTo.resolveAlias();
    }

    public boolean usesLlmSchemaIdentifierSemantics() {
        return identifierSemantics == IdentifierSemantics.LLM_SCHEMA;
    }

    /**
     * Checks alias first, then the owning table, then the base column. For example, a
     * semanticColumn over a dbColumn of table t reports t's FQN, while an alias always reports
     * alias.
     */
    public String getDetails() {
        if (aliasTo != null) {
            return "alias";
        }
        if (table != null) {
            return table.getFqn();
        }
        if (baseColumn != null) {
            return baseColumn.getDetails();
        }
        return null;
    }
}
