/*
 * Holds the hover documentation for linter rules as one TOML document in a Java text block.
 * Namespace tables such as linter.sql.aliasing._docs carry a name and an optional description.
 * Rule tables use dotted _docs.name, _docs.description and _docs.code-action keys, and option
 * tables such as explicit_as or preferred_first_table nest one _docs.description per allowed value
 * (true/false, earlier/later). Entries fall under two language namespaces, linter.sql and
 * linter.csl, with groups beneath each. Values are single-quoted TOML literal strings, so
 * backticks and typographic apostrophes pass through unescaped, and the column_references.style
 * block is prefixed with # so it adds no keys.
 */
package com.cynerix.treesitter.lab.linter;

/**
 * Contains the hover documentation in the toml format.
 */
public final class TsLinterHoverDocs {
    /**
     * The private constructor blocks instantiation, since the class exists only to expose SRC. The
     * text block's first line break right after the opening quotes is dropped by Java, and its
     * lines start at column zero, so no indentation is stripped and every TOML key keeps its
     * written position.
     */
    private TsLinterHoverDocs() {}

    /**
     * String with the toml content.
     */
    public static final String SRC = """


[linter._docs]
name = 'Main linter namespace.'

[linter.sql._docs]
name = 'Sql linting namespace.'


[linter.sql.aliasing._docs]
name = 'Aliasing group namespace.'
description = 'Given rules checks various cases regarding the way aliases for SQL identifiers should be specified.'

[linter.sql.structure._docs]
name = 'Structure group namespace.'
description = 'Given rules checks various cases regarding the way SQL queries should be structured.'

[linter.sql.ambiguous._docs]
name = 'Ambiguous group namespace.'



# aliasing namespace

[linter.sql.aliasing.type]
_docs.name = 'Checks the style of the aliases used for the SQL identifiers.'
_docs.description = 'Aliasing of SQL identifiers to follow preference (requiring an explicit AS is the default).'
_docs.code-action = true

[linter.sql.aliasing.type.explicit_as]
_docs.description = 'Specified whether `AS` keyword should be used when defining SQL alias. Default value is true.'
true._docs.description = '`AS` should be used.'
false._docs.description = '`AS` should not be used.'

[linter.sql.aliasing.prevent_self_alias]
_docs.name = 'Identifier aliases should not alias to itself, i.e. self-alias.'
_docs.description = 'Assigning an alias to SQL identifier with the same name as identifier is a redundant in SQL and doesn’t affect its functionality.'
_docs.code-action = true

[linter.sql.aliasing.prevent_duplicates]
_docs.name = 'Aliases should be unique within each clause.'
_docs.description = 'Reusing SQL alias in the same context (column, table, subquery, etc) is very likely a coding error.'

[linter.sql.aliasing.prevent_unused]
_docs.name = 'SQL identifiers should not be aliased if that alias is not used.'
_docs.code-action = true

[linter.sql.aliasing.require_alias_for_expression]
_docs.name = 'Column expressions should be aliased.'
_docs.description = 'When enabled this rule forces to specify alias for column expressions.'




# structure namespace

[linter.sql.structure.order_select_targets_by_complexity]
_docs.name = 'Select wildcards first, followed by simple columns, and place calculations and aggregates last.'
_docs.code-action = true

[linter.sql.structure.distinct_no_parens]
_docs.name = 'Prevent using DISTINCT with parentheses.'
_docs.code-action = true

[linter.sql.structure.join_table_order]
_docs.name = 'Joins should list the table referenced earlier/later first.'
_docs.code-action = true

[linter.sql.structure.join_table_order.preferred_first_table]
_docs.description = 'Specifies the order preferred.'
earlier._docs.description = 'Joins should list the table referenced earlier first.'
later._docs.description = 'Joins should list the table referenced later first.'

[linter.sql.structure.cte_use_instead_of_subquery]
_docs.name = 'Join/From clauses should not contain subqueries. Use CTEs instead.'
_docs.code-action = true

[linter.sql.structure.cte_prevent_unused]
_docs.name = 'Prevent unused CTE (common-table expressions).'
_docs.description = 'Defining an unused CTE does no harm, but it adds unnecessary code that could be removed.'
_docs.code-action = true

[linter.sql.structure.join_no_using]
_docs.name = 'Prevent USING keyword in the join clauses.'
_docs.code-action = true



# ambiguous namespace

[linter.sql.ambiguous.avoid_distinct_with_group_by]
_docs.name = 'DISTINCT clause is not needed when GROUP BY is used.'
_docs.description = 'When using GROUP BY a DISTINCT clause should not be necessary as every non-distinct SELECT clause must be included in the GROUP BY clause.'

[linter.sql.ambiguous.avoid_select_star_in_final_projection]
_docs.name = 'Using SELECT * could produce an unknown number of result columns.'
_docs.description = 'Querying all columns using * produces a query result where the number or ordering of columns changes if the upstream table’s schema changes. This should generally be avoided because it can cause slow performance, cause important schema changes to go undetected, or break production code.'

[linter.sql.ambiguous.column_references]
_docs.name = 'Reference all GROUP BY/ORDER BY columns either by name or by position.'

#[linter.sql.ambiguous.column_references.style]
#_docs.description = 'Specified a style of the enforced order.'
#consistent._docs.description = 'Order should be consistent (either column names, or indices).'
#implicit._docs.description = 'Order should be by indices.'
#explicit._docs.description = 'Order should be by column names.'

[linter.sql.ambiguous.use_fully_qualified_inner_join]
_docs.name = 'INNER JOIN clause should use fully qualified name.'
_docs.description = 'Enforce fully qualified INNER JOIN clause.'
_docs.code-action = true

[linter.sql.ambiguous.use_fully_qualified_outer_join]
_docs.name = 'OUTER JOIN clause should use fully qualified name.'
_docs.description = 'Enforce fully qualified [LEFT/RIGHT/FULL] OUTER JOIN.'
_docs.code-action = true

[linter.sql.ambiguous.avoid_implicit_cross_join]
_docs.name = 'Prevent usage of implicit CROSS JOIN.'
_docs.description = 'Identifies cases when cross join is implicitly specified where it could have a high risk of a mistaken cross join.'
_docs.code-action = true

[linter.sql.ambiguous.consistent_order_by_direction]
_docs.name = 'If any columns in the ORDER BY clause specify ASC or DESC, they should all do so.'
_docs.code-action = true

[linter.sql.ambiguous.set_expression_match_columns_count]
_docs.name = 'When writing set expressions, all queries must return the same number of columns.'

[linter.sql.ambiguous.use_fully_qualified_union]
_docs.name = 'Forces to use UNION ALL / UNION DISTINCT fully qualified names instead of simple UNION clause.'
_docs.code-action = true


# csl namespace

[linter.csl._docs]
name = 'CynerixScript linting namespace.'

[linter.csl.imports._docs]
name = 'Imports group namespace.'
description = 'Given rules check CynerixScript package references against the import statements of the file.'

[linter.csl.imports.missing_import]
_docs.name = 'Qualified block reference requires an import statement.'
_docs.description = 'Reports a `package.Block()` reference when `package` matches no import alias of the file.'

[linter.csl.imports.noncanonical_project_path]
_docs.name = 'Project imports should use canonical project paths.'
_docs.description = 'Reports an import that reaches a package through the physical workspace path of a project.'

[linter.csl.imports.unused]
_docs.name = 'Imports should be used by the asset.'
_docs.description = 'Reports an import whose alias does not participate in a CSL reference.'

[linter.csl.calls._docs]
name = 'Calls group namespace.'
description = 'Given rules check CynerixScript block calls against block declarations.'

[linter.csl.calls.arity]
_docs.name = 'Block calls should pass all required arguments.'
_docs.description = 'Reports a block call when one or more formal parameters are not supplied.'

[linter.csl.calls.invalid_context]
_docs.name = 'Block calls should use categories allowed in regular CSL code.'
_docs.description = 'Reports direct calls to test blocks and CSV or Parquet publication blocks.'

[linter.csl.calls.invalid_hook]
_docs.name = 'Publication lifecycle hooks should reference void blocks.'
_docs.description = 'Reports publication.Run lifecycle arguments that do not reference a void source block.'

[linter.csl.calls.return_type_context]
_docs.name = 'Block return types should match the call context.'
_docs.description = 'Reports void blocks used as values and recordset blocks used as standalone statements.'

[linter.csl.sql._docs]
name = 'SQL body group namespace.'
description = 'Given rules check SQL bodies and SQL-context usages of CynerixScript blocks.'

[linter.csl.sql.selectable_body]
_docs.name = 'Blocks used in FROM must return a selectable recordset.'
_docs.description = 'Reports a source block call in a SQL FROM clause when the target block returns void or its local SQL body is not a single selectable query.'

[linter.csl.std._docs]
name = 'Standard library group namespace.'
description = 'Given rules check CynerixScript standard library orchestration calls.'

[linter.csl.std.publication_run]
_docs.name = 'publication.Run should receive valid orchestration arguments.'
_docs.description = 'Reports invalid publication.Run blocks and parallelism arguments.'

[linter.csl.std.test_run]
_docs.name = 'test.Run should receive valid orchestration arguments.'
_docs.description = 'Reports invalid test.Run tests and packages arguments.'

[linter.csl.meta._docs]
name = 'Metadata group namespace.'
description = 'Given rules check CynerixScript block metadata.'

[linter.csl.meta.publication_schema]
_docs.name = 'Publication metadata should match the runtime schema.'
_docs.description = 'Reports invalid publication types, required fields, incremental settings, and file options.'

[linter.csl.meta.block_metadata]
_docs.name = 'Block metadata should match the runtime schema.'
_docs.description = 'Reports invalid cache_results and query_tags metadata.'

[linter.csl.platform._docs]
name = 'Platform group namespace.'
description = 'Given rules check platform-specific CynerixScript publication configuration.'

[linter.csl.platform.publication_config]
_docs.name = 'Publication platform configuration should match the runtime schema.'
_docs.description = 'Reports invalid shapes, value types, required fields, supported values, and conflicting options for known publication platforms.'

[linter.csl.declarations._docs]
name = 'Declarations group namespace.'
description = 'Given rules check CynerixScript declarations in the current package scope.'

[linter.csl.declarations.duplicate_name]
_docs.name = 'Declaration names should be unique in a package.'
_docs.description = 'Reports a block, macro, test, or constant declaration when the same name is already declared in the same package scope.'

[linter.csl.declarations.duplicate_parameter]
_docs.name = 'Formal parameter names should be unique.'
_docs.description = 'Reports duplicate formal parameters in one source, test, or macro declaration.'

[linter.csl.syntax._docs]
name = 'Syntax group namespace.'
description = 'Given rules report malformed CynerixScript syntax.'

[linter.csl.syntax.error]
_docs.name = 'Malformed CynerixScript syntax should be highlighted.'
_docs.description = 'Reports parser error and missing nodes inside CynerixScript constructs.'

[linter.csl.references._docs]
name = 'References group namespace.'
description = 'Given rules check CynerixScript symbol resolution and declaration dependencies.'

[linter.csl.references.private_access]
_docs.name = 'Imported private symbols should not be referenced.'
_docs.description = 'Reports a reference to a lower-case block or constant declared in another package.'

[linter.csl.references.ambiguous]
_docs.name = 'References should resolve to exactly one visible symbol.'
_docs.description = 'Reports a reference that resolves to multiple blocks or constants.'

[linter.csl.references.self_reference]
_docs.name = 'Declarations should not call themselves directly.'
_docs.description = 'Reports a direct self-call in a source, test, or macro block.'


""";
}
