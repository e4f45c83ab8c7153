/*
 * Finds where a column named in a query is declared. The cursor must sit on a simple_identifier
 * directly under an object_identifier that is not inside a table item or an alias. That name is
 * split into a leaf column name and an optional qualifier, both are matched against the query
 * semantics, and a position is returned only for a single match that has a known file and offset.
 */
package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboColumn;
import com.cynerix.treesitter.lab.autocomplete.AcslQuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.autocomplete.TsFqn;

import java.util.List;

/**
 * Goes to the database column definition.
 **/
public class TsGotoColumnDefinition implements TsGotoDefinitionRule {
  @Override
  public TsCodePosition getDefinitionLocation(final AcslContext context, final CslNode node) {
    // Without query semantics there are no columns to search.
    if (context.semantics == null) {
      return null;
    }
    final CslNode identifierNode = TreeNavigator.navigate(node,
        TreeNavigator.Words.assertType("simple_identifier"),
        TreeNavigator.Words.UP,
        TreeNavigator.Words.assertType("object_identifier")
    );
    if (identifierNode == null) {
      return null;
    }
    // Identifiers under a table item or an alias name tables or aliases, not columns.
    if (TreeNavigator.findParentOfType(identifierNode, "from_item_table") != null
        || TreeNavigator.findParentOfType(identifierNode, "as_alias") != null
    ) {
      return null; // it's a database object, not column
    }

    final TsFqn columnFqn = TsFqn.fromObjectIdentifier(identifierNode, context.src);
    if (columnFqn.size() == 0) {
      return null;
    }

    final TsFqn.IdentifierPart columnName = columnFqn.leaf();
    // For t.id the leaf is id and the prefix is t; a bare id has a null prefix.
    final TsFqn prefix = columnFqn.size() > 1 ? columnFqn.parent() : null;

    final List<AcslDboColumn> foundColumns =
        AcslQuerySemantics.gatherColumns(context, context.semantics, prefix, columnName);
    // Zero or several matches give no answer rather than a guess.
    if (foundColumns.size() != 1) {
      return null;
    }
    final AcslDboColumn column = foundColumns.getFirst().resolveAlias();
    // A null file id or a negative position means the column has no source location.
    if (column.definitionFileId() != null && column.definitionPosition() >= 0) {
      return new TsCodePosition(column.definitionFileId(), column.definitionPosition());
    } else {
      return null;
    }
  }
}
