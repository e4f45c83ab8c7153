/*
 * Builds the linter's rule registry, its default rule set, a completion schema and hover texts
 * while the class initialises, and derives new linters from TOML configuration text. The static
 * block fills ALL_RULES first, because DEFAULT_LINTER, the schema walk and later overrides all
 * read it. It then reflects over each rule's fields into RULES_SCHEMA and reads an embedded TOML
 * document into LINTER_HOVER_TEXTS. At run time override parses a config, copies the parent
 * linter's rules, applies the sql table and then the csl table, and writes each listed option onto
 * a matching rule through setField. Rule names come in two forms: the config form, such as
 * syntax.error, and an internal form with the csl: prefix where a SQL rule and a CSL rule share a
 * config name; internalRuleName and configRuleName convert between them.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.toml.TomlMap;
import com.cynerix.treesitter.toml.TsTomlParser;
import com.cynerix.treesitter.toml.TsTomlParsingError;
import com.cynerix.treesitter.toml.TsTomlTranslatorCstToModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static state and helpers, and the private constructor keeps it from being
 * instantiated.
 */
public final class TsLinterConfigUtils {

  /**
   * Marks the internal key of a CSL rule whose config name is also used by a SQL rule; in the
   * registry only csl:syntax.error carries it. configRuleName strips it, and internalRuleName adds
   * it back only when such a prefixed key is registered.
   */
  private static final String CSL_INTERNAL_RULE_PREFIX = "csl:";

  /**
   * Completion schema with a single root key, linter, holding TomlSchemaMap nodes for the sql and
   * csl namespaces, their rule groups and their rules, with a TomlSchemaElement for each boolean
   * or enum option. It uses a raw type because it mixes these node types, and the static block
   * fills it once.
   */
  public static final Map RULES_SCHEMA = new LinkedHashMap();

  /**
   * Hover texts keyed by dotted TOML path, such as linter.sql.aliasing.type or
   * linter.sql.aliasing.type.enabled.true; insertion order follows the depth-first walk in
   * readTexts.
   */
  public static final Map<String, LinterHoverText> LINTER_HOVER_TEXTS = new LinkedHashMap<>();

  /**
   * Linter used when no configuration applies. It holds one enabled copy of each rule named by
   * TsLinterDefaults.enabledCslRules, with each name resolved to its internal key as if it were
   * listed in the csl namespace.
   */
  public static final TsLinter DEFAULT_LINTER;

  /**
   * One template rule per internal key, kept in registration order, each with ruleName set to the
   * config form. createDefaultEnabledRule and findOrCreate build new instances from these
   * templates through toBuilder().build() and never return a template itself.
   */
  private static final Map<String, TsLinterRule> ALL_RULES;
  private static final String CSL_MISSING_IMPORT_RULE = "imports.missing_import";
  /**
   * Config names, without prefix, of the rules that belong to the csl namespace. isCslRule treats
   * a key as CSL if it is in this set or carries the csl: prefix, so syntax.error is absent here
   * and reaches csl only as csl:syntax.error. A CSL rule registered without also being listed here
   * would appear under linter.sql in the schema, and override would accept it only under
   * linter.sql.
   */
  private static final Set<String> CSL_RULES = Set.of(
    CSL_MISSING_IMPORT_RULE,
    "imports.noncanonical_project_path",
    "imports.unused",
    "calls.arity",
    "calls.invalid_hook",
    "calls.invalid_context",
    "calls.return_type_context",
    "declarations.duplicate_parameter",
    "declarations.duplicate_name",
    "meta.block_metadata",
    "meta.publication_schema",
    "platform.publication_config",
    "references.ambiguous",
    "references.private_access",
    "references.self_reference",
    "sql.selectable_body",
    "std.publication_run",
    "std.test_run"
  );
  /**
   * Config names whose rule schema maps are created with the hidden flag set to true.
   */
  private static final Set<String> HIDDEN_FROM_COMPLETION = Set.of(CSL_MISSING_IMPORT_RULE);

  /**
   * Memoised result of allDeclaredFields for each class, shared by the schema walk and setField.
   * It is declared before the static block, so it is already initialised when the block reflects
   * over rule classes.
   */
  private static final Map<Class, List<Field>> FIELDS_CACHE = new HashMap<>();

  static {
    // Here we say that if rule has class as value, then only an
    // instance of rule with default values should be created from it
    Map<String, Object> r = new LinkedHashMap<>();
    // The LinkedHashMap keeps this registration order, which becomes the order of ALL_RULES and of
    // the groups and rules in the schema.
    r.put("syntax.error", TsLinterRule_SyntaxError.class);
    r.put("aliasing.type", TsLinterRule_AliasingType.class);
    r.put("aliasing.require_alias_for_expression", TsLinterRule_AliasingRequireAliasForExpression.class);
    // A composite of two rule instances registered under one config name. findOrCreate matches it
    // by the composite's own class, and setField searches only the fields of the composite's class
    // hierarchy, so config options are set on the composite rather than on the two rules inside
    // it.
    r.put("aliasing.prevent_duplicates", new TsLinterRule_Composite(
        new TsLinterRule_AliasingUniqueColumn(),
        new TsLinterRule_AliasingUniqueTable()
    ));
    r.put("aliasing.prevent_self_alias", TsLinterRule_AliasingPreventSelfAlias.class);
    r.put("aliasing.prevent_unused", TsLinterRule_AliasingPreventUnused.class);
    r.put("structure.cte_use_instead_of_subquery", TsLinterRule_StructureCteUseInsteadOfSubquery.class);
    r.put("structure.join_no_using", TsLinterRule_StructureJoinNoUsing.class);
    r.put("structure.cte_prevent_unused", TsLinterRule_StructureUnusedCtePreventUnused.class);
    r.put("structure.order_select_targets_by_complexity", TsLinterRule_StructureOrderSelectTargetsByComplexity.class);
    r.put("structure.join_table_order", TsLinterRule_StructureJoinTableOrder.class);
    r.put("structure.distinct_no_parens", TsLinterRule_StructureDistinctNoParens.class);
    // Registered like the others, so override can find it under linter.sql.structure, but the
    // schema walk skips any rule named broken_rule and completion does not offer it.
    r.put("structure.broken_rule", TsLinterRule_StructureBrokenRule.class);

    r.put("ambiguous.avoid_distinct_with_group_by", TsLinterRule_AmbiguousAvoidDistinctWithGroupBy.class);
    r.put("ambiguous.use_fully_qualified_union", TsLinterRule_AmbiguousUseFullyQualifiedUnion.class);
    r.put("ambiguous.consistent_order_by_direction", TsLinterRule_AmbiguousConsistentOrderByDirection.class);
    r.put("ambiguous.avoid_select_star_in_final_projection", TsLinterRule_AmbiguousAvoidSelectStarInFinalProjection.class);
    // Registered as ready instances rather than classes; convertRule still sets their ruleName.
    r.put("ambiguous.use_fully_qualified_inner_join", new TsLinterRule_AmbiguousUseFullyQualifiedInnerJoin());
    r.put("ambiguous.use_fully_qualified_outer_join", new TsLinterRule_AmbiguousUseFullyQualifiedOuterJoin());
    r.put("ambiguous.column_references", TsLinterRule_AmbiguousColumnReferences.class);
    r.put("ambiguous.set_expression_match_columns_count", TsLinterRule_AmbiguousSetExpressionMatchColumnsCount.class);
    r.put("ambiguous.avoid_implicit_cross_join", TsLinterRule_AmbiguousAvoidImplicitCrossJoin.class);
    // Listed in HIDDEN_FROM_COMPLETION, so its rule schema map is created hidden. Because it is
    // the first imports rule registered, the imports group map is created hidden as well.
    r.put(CSL_MISSING_IMPORT_RULE, TsLinterRule_CslMissingImport.class);
    r.put("imports.noncanonical_project_path", TsLinterRule_CslImportsNoncanonicalProjectPath.class);
    r.put("imports.unused", TsLinterRule_CslImportsUnused.class);
    r.put("calls.arity", TsLinterRule_CslCallsArity.class);
    r.put("calls.invalid_hook", TsLinterRule_CslCallsInvalidHook.class);
    r.put("calls.invalid_context", TsLinterRule_CslCallsInvalidContext.class);
    r.put("calls.return_type_context", TsLinterRule_CslCallsReturnTypeContext.class);
    r.put("declarations.duplicate_name", TsLinterRule_CslDeclarationsDuplicateName.class);
    r.put("declarations.duplicate_parameter", TsLinterRule_CslDeclarationsDuplicateParameter.class);
    r.put("meta.block_metadata", TsLinterRule_CslMetaBlockMetadata.class);
    r.put("meta.publication_schema", TsLinterRule_CslMetaPublicationSchema.class);
    r.put("platform.publication_config", TsLinterRule_CslPlatformPublicationConfig.class);
    r.put("references.ambiguous", TsLinterRule_CslReferencesAmbiguous.class);
    r.put("references.private_access", TsLinterRule_CslReferencesPrivateAccess.class);
    r.put("references.self_reference", TsLinterRule_CslReferencesSelfReference.class);
    r.put("sql.selectable_body", TsLinterRule_CslSqlSelectableBody.class);
    r.put("std.publication_run", TsLinterRule_CslStdPublicationRun.class);
    r.put("std.test_run", TsLinterRule_CslStdTestRun.class);
    // Shares the config name of syntax.error near the top of the registry. The csl: prefix keeps
    // both in one map, convertRule gives both the ruleName syntax.error, and isCslRule sends this
    // one to linter.csl in the schema and in override.
    r.put("csl:syntax.error", TsLinterRule_CslSyntaxError.class);
    // Builds the templates in source order. The merge function is required by the toMap overload
    // that takes a map supplier; the keys come from a map and are distinct, so it is not reached.
    ALL_RULES = r.entrySet().stream().collect(Collectors.toMap(
        Map.Entry::getKey,
        TsLinterConfigUtils::convertRule,
        (i1, i2) -> i1,
        LinkedHashMap::new
    ));

    // Must follow the assignment of ALL_RULES, because internalRuleName and
    // createDefaultEnabledRule both read it. Each default name is resolved with cslNamespace set
    // to true, so syntax.error becomes csl:syntax.error, while calls.arity stays calls.arity
    // because csl:calls.arity is not registered. A default name missing from ALL_RULES throws a
    // NullPointerException here, and the class fails to load.
    DEFAULT_LINTER = new TsLinter(TsLinter.TsLinterType.DEFAULT, TsLinterDefaults.enabledCslRules().stream()
        .map(ruleName -> internalRuleName(ruleName, true))
        .map(TsLinterConfigUtils::createDefaultEnabledRule)
        .toList());

    // Builds the schema tree. linter holds the sql and csl namespace maps; each namespace holds
    // group maps keyed by the part of the config name before the dot, and each group holds rule
    // maps with one element per option field. The parent passed to each constructor links a node
    // to the map that encloses it.
    var linter = new TomlSchemaMap(null, "linter");
    RULES_SCHEMA.put("linter", linter);
    var sql = new TomlSchemaMap(linter, "sql");
    linter.put("sql", sql);
    // The csl namespace is hidden only if every CSL rule is hidden from completion.
    // HIDDEN_FROM_COMPLETION has one entry and CSL_RULES has more, so this flag is false.
    var csl = new TomlSchemaMap(linter, "csl", HIDDEN_FROM_COMPLETION.containsAll(CSL_RULES));
    linter.put("csl", csl);
    // Walks the templates in registration order. For example, csl:syntax.error gives the key
    // syntax.error, group syntax and rule error, and goes to the csl namespace; the earlier
    // syntax.error entry gives the same group and rule names under sql.
    for (Map.Entry<String, TsLinterRule> entry : ALL_RULES.entrySet()) {
      var internalKey = entry.getKey();
      var key = configRuleName(internalKey);
      // Assumes every config name has the form group.rule. A name without a dot would fail at
      // parts[1], and anything after a second dot would be ignored.
      var parts = key.split("\\.");
      var ruleClass = parts[0];
      var ruleName = parts[1];
      if ("broken_rule".equals(ruleName)) {
        continue;
      }
      // The namespace is chosen from the internal key, not the config key, so that the prefixed
      // csl:syntax.error lands under csl.
      var namespace = isCslRule(internalKey) ? csl : sql;
      boolean hidden = HIDDEN_FROM_COMPLETION.contains(key);
      // computeIfAbsent creates a group or rule map only on first use, so the hidden flag of a
      // group comes from the first rule registered in it. Later rules in the same group reuse that
      // map and do not change its flag.
      var classesMap = (TomlSchemaMap) namespace.computeIfAbsent(ruleClass, s -> new TomlSchemaMap(namespace, s, hidden));
      var ruleMap = (TomlSchemaMap) classesMap.computeIfAbsent(ruleName, s -> new TomlSchemaMap(classesMap, s, hidden));
      // severity and ruleName never get schema entries, whatever their type.
      var fieldsToSkip = Set.of("severity", "ruleName");
      // allDeclaredFields includes fields inherited from superclasses, so an option declared on a
      // shared base class appears for every rule that extends it. Only boolean and enum fields
      // produce entries; fields of other types are left out of the schema, although setField can
      // still set them.
      for (var field : allDeclaredFields(entry.getValue().getClass())) {
        if (fieldsToSkip.contains(field.getName())) {
          continue;
        }
        var fType = field.getType();
        if (fType == boolean.class) {
          ruleMap.put(field.getName(), new TomlSchemaElement(
              ruleMap,
              TomlSchemaElement.Type.BOOLEAN,
              List.of("true", "false"),
              field.getName()
          ));
        } else if (fType.isEnum()) {
          // Completion values are the enum constant names, the same spelling that setField passes
          // to Enum.valueOf when a config sets this option.
          var values = Arrays.stream(fType.getEnumConstants()).map(c -> ((Enum<?>) c).name()).collect(Collectors.toList());
          ruleMap.put(field.getName(), new TomlSchemaElement(
              ruleMap,
              TomlSchemaElement.Type.STRING_ENUM,
              values,
              field.getName()
          ));
        }
      }
    }
    // Parses the documentation TOML into a syntax tree. The same text is then translated to a
    // model below, with this tree passed in as input.
    var cslRoot = TsTomlParser.parseToml(
        """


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
            _docs.description = 'Assigning an alias to SQL identifier with the same name as identifier is a redundant in SQL and doesn\u2019t affect its functionality.'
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
            _docs.description = 'Querying all columns using * produces a query result where the number or ordering of columns changes if the upstream table\u2019s schema changes. This should generally be avoided because it can cause slow performance, cause important schema changes to go undetected, or break production code.'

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


            """
    );
    // Collects translation errors. The embedded text is fixed, so any error here means the class
    // cannot initialise.
    var errors = new ArrayList<TsTomlParsingError>();
    TomlMap table = TsTomlTranslatorCstToModel.translateDocument(
        """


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
            _docs.description = 'Assigning an alias to SQL identifier with the same name as identifier is a redundant in SQL and doesn\u2019t affect its functionality.'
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
            _docs.description = 'Querying all columns using * produces a query result where the number or ordering of columns changes if the upstream table\u2019s schema changes. This should generally be avoided because it can cause slow performance, cause important schema changes to go undetected, or break production code.'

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


            """,
        errors,
        cslRoot,
        null
    );
    // Throwing inside the static block makes class initialisation fail with
    // ExceptionInInitializerError, and any later use of the class fails with NoClassDefFoundError,
    // so no caller works with a half-built set of texts.
    if (!errors.isEmpty()) {
      throw new RuntimeException("Texts config should not contain errors");
    }
    // Runs last, after the translated table is known to be free of errors.
    readTexts(LINTER_HOVER_TEXTS, table);
  }

  private TsLinterConfigUtils() {}

  /**
   * Starts the walk. Each top-level key becomes the prefix of its subtree, and here the only
   * top-level key is linter. Every top-level value must be a table, or the cast throws
   * ClassCastException.
   */
  private static void readTexts(Map<String, LinterHoverText> result, Map<String, Object> tomlTable) {
    for (Map.Entry<String, Object> entry: tomlTable.entrySet()) {
      readTexts(result, entry.getKey(), (Map<String, Object>) entry.getValue());
    }
  }

  /**
   * Walks the table depth-first. Each _docs table is recorded under its parent's path, and
   * enable/disable texts are added for keys below a rule group. Trace: prefix linter.sql with key
   * aliasing adds nothing, because linter.sql lacks the trailing dot. Prefix linter.sql.aliasing
   * with key type adds linter.sql.aliasing.type.enabled, .enabled.true and .enabled.false, then
   * recurses into linter.sql.aliasing.type.
   */
  private static void readTexts(Map<String, LinterHoverText> result, String prefix, Map<String, Object> tomlTable) {
    for (Map.Entry<String, Object> entry: tomlTable.entrySet()) {
      var key = entry.getKey();
      // Every value reached here outside a _docs table must itself be a table, or the cast throws
      // ClassCastException; the plain values inside _docs are read below and are not walked.
      var subTable = (Map<String, Object>) entry.getValue();
      // A missing name or description becomes null, and code-action counts only when it is exactly
      // Boolean true.
      if ("_docs".equals(key)) {
        result.put(prefix, new LinterHoverText(
            (String) subTable.get("name"),
            (String) subTable.get("description"),
            Boolean.TRUE.equals(subTable.get("code-action")))
        );
      } else {
        // The trailing dot limits this to prefixes at least one level below a namespace, so
        // namespace and group keys get no enabled entries. Deeper keys that are not _docs,
        // including option keys such as explicit_as, also match.
        if (prefix.contains("linter.sql.") || prefix.contains("linter.csl.")) {
          result.put(prefix + "." + key + ".enabled", new LinterHoverText(
            "Enable/disable the rule.",
            "Overrides availability of the rule, either disables it, or re-enables.",
              false
          ));
          result.put(prefix + "." + key + ".enabled.true", new LinterHoverText("Enable rule.", null,  false));
          result.put(prefix + "." + key + ".enabled.false", new LinterHoverText("Disable rule.", null, false));
        }
        // Recursing with the extended prefix means a child's _docs entry is stored under the
        // child's own path, for example linter.sql.aliasing.type.
        readTexts(result, prefix + "." + key, subTable);
      }
    }
  }

  /**
   * Turns a registry value into a template. A Class is instantiated through its declared no-arg
   * constructor, which must be accessible; any other value is cast as it is. The ruleName is
   * always the config form, so csl:syntax.error and syntax.error both get syntax.error and differ
   * only by class.
   */
  private static TsLinterRule convertRule(Map.Entry<String, Object> entry) {
    try {
      var result = (TsLinterRule) (entry.getValue() instanceof Class<?> cls
          ? cls.getDeclaredConstructor().newInstance()
          : entry.getValue());
      result.setRuleName(configRuleName(entry.getKey()));
      return result;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a separate instance from the template before setting enabled, so the flag is not set on
   * the template held in ALL_RULES. ruleName must be an internal key present in ALL_RULES;
   * otherwise get returns null and the call throws NullPointerException.
   */
  private static TsLinterRule createDefaultEnabledRule(String ruleName) {
    var rule = ALL_RULES.get(ruleName).toBuilder().build();
    rule.setEnabled(true);
    return rule;
  }

  /**
   * Applies a config on top of parentLinter and marks the result REGULAR.
   */
  public static TsLinter override(TsLinter parentLinter, String configContent) {
    return override(parentLinter, configContent, TsLinter.TsLinterType.REGULAR);
  }

  /**
   * Returns parentLinter itself, ignoring linterType, when src is null, when translation reports
   * any error, when there is no linter table, or when that table has neither sql nor csl.
   * Otherwise the sql table is applied first and the csl table to that result, and each step
   * builds a new TsLinter from copied rules. Example: [linter.sql.aliasing.type] explicit_as =
   * false copies the parent's rules, finds or adds aliasing.type, and sets a field named
   * explicit_as if the rule class declares one.
   */
  public static TsLinter override(TsLinter parentLinter, String src, TsLinter.TsLinterType linterType) {
    if (src == null) {
      return parentLinter;
    }
    var cslRoot = TsTomlParser.parseToml(src);

    var errors = new ArrayList<TsTomlParsingError>();
    // Errors are collected rather than thrown, so a malformed config falls back to the parent
    // linter and no error is reported to the caller.
    Map wholeConfig = TsTomlTranslatorCstToModel.translateDocument(src, errors, cslRoot, null);
    if (!errors.isEmpty()) {
      return parentLinter;
    }
    // linter, sql and csl must be tables when present; a plain value under any of these keys
    // throws ClassCastException.
    var linterRules = (Map<String, Object>) wholeConfig.get("linter");
    if (linterRules == null) {
      return parentLinter;
    }

    var sql = (Map<String, Object>) linterRules.get("sql");
    var csl = (Map<String, Object>) linterRules.get("csl");
    if (sql == null && csl == null) {
      return parentLinter;
    }

    var result = parentLinter;
    if (sql != null) {
      result = override(result, sql, linterType, false);
    }
    if (csl != null) {
      result = override(result, csl, linterType, true);
    }
    return result;
  }
  /**
   * Expects rules to map group names to tables of rule names, and each rule name to a table of
   * option values, for example aliasing, then type, then explicit_as = false. The parent's rules
   * are rebuilt into rulesCopy first, so setField writes to those instances and the parent's list
   * is not changed. Rules the config does not mention keep their copied settings.
   */
  private static TsLinter override(TsLinter parent, Map<String, Object> rules, TsLinter.TsLinterType linterType, boolean cslNamespace) {

    List<TsLinterRule> rulesCopy = parent.getLinterRules().stream()
          .map(r -> r.toBuilder().build())
          .collect(Collectors.toList());

    for (var prefixEntry: rules.entrySet()) {
      var prefixName = prefixEntry.getKey();

      // Each group value must be a table. A rule value that is not a table still makes
      // findOrCreate add the rule, but no field is set on it.
      for (var ruleEntry: ((Map<String, Object>) prefixEntry.getValue()).entrySet()) {
        String ruleKey = prefixName + "." + ruleEntry.getKey();
        // Example: under csl, syntax.error maps to csl:syntax.error; under sql, it stays
        // syntax.error.
        String internalRuleKey = internalRuleName(ruleKey, cslNamespace);
        // Skips a rule listed under the other namespace without any error. calls.arity under
        // linter.sql is a CSL rule, and aliasing.type under linter.csl resolves to a key that is
        // not CSL, so both are dropped.
        if (isCslRule(internalRuleKey) != cslNamespace) {
          continue;
        }

        // An unknown rule name gives null and is skipped. A known rule that is absent from the
        // parent is added to rulesCopy from its template.
        var rule = findOrCreate(rulesCopy, internalRuleKey);
        if (rule == null) {
          continue;
        }
        if (ruleEntry.getValue() instanceof Map<?, ?> fields){
          for (var fieldsEntry : ((Map<String, Object>) fields).entrySet()) {
            // setField ignores option names that match no field, and throws when a value does not
            // fit the field's type.
            setField(rule, fieldsEntry.getKey(), fieldsEntry.getValue());
          }
        }
      }
    }
    // The new linter takes the caller's linterType, not the parent's.
    return new TsLinter(linterType, rulesCopy);
  }

  /**
   * Matches an existing rule against the template by both class and ruleName, so the two
   * syntax.error rules, which share a ruleName, stay apart by class. The first match wins. If
   * nothing matches, a copy of the template is appended so that the fields set next take effect in
   * the new linter.
   */
  private static TsLinterRule findOrCreate(List<TsLinterRule> rulesCopy, String ruleName) {
    TsLinterRule ruleTemplate = ALL_RULES.get(ruleName);
    if (ruleTemplate == null) {
      return null;
    }
    var ruleOption =  rulesCopy.stream()
        .filter(existing -> ruleTemplate.getClass().equals(existing.getClass()))
        .filter(existing -> ruleTemplate.getRuleName().equals(existing.getRuleName()))
        .findFirst();
    if (ruleOption.isPresent()) {
      return ruleOption.get();
    }
    var example = ALL_RULES.get(ruleName);
    if (example == null) {
      return null;
    }
    var rule = example.toBuilder().build();
    rulesCopy.add(rule);
    return rule;
  }

  /**
   * Maps a config name to its registry key. csl: is added only under the csl namespace and only
   * when the prefixed key is registered: (syntax.error, true) gives csl:syntax.error,
   * (calls.arity, true) gives calls.arity, and (syntax.error, false) gives syntax.error. It reads
   * ALL_RULES, so it must not run before that field is assigned.
   */
  private static String internalRuleName(String ruleName, boolean cslNamespace) {
    var cslRuleName = CSL_INTERNAL_RULE_PREFIX + ruleName;
    return cslNamespace && ALL_RULES.containsKey(cslRuleName) ? cslRuleName : ruleName;
  }

  /**
   * Inverse of internalRuleName: csl:syntax.error gives syntax.error, and keys without the prefix
   * are returned unchanged.
   */
  private static String configRuleName(String internalRuleName) {
    return internalRuleName.startsWith(CSL_INTERNAL_RULE_PREFIX)
        ? internalRuleName.substring(CSL_INTERNAL_RULE_PREFIX.length())
        : internalRuleName;
  }

  /**
   * Expects an internal key; given the unprefixed syntax.error, it reports a SQL rule.
   */
  private static boolean isCslRule(String internalRuleName) {
    return internalRuleName.startsWith(CSL_INTERNAL_RULE_PREFIX) || CSL_RULES.contains(internalRuleName);
  }

  /**
   * Sets a rule option by field name, searching the rule's class first and then its superclasses,
   * so a field redeclared in a subclass wins. Unknown names are ignored. For an enum field the
   * value must be the String name of a constant; a non-string throws ClassCastException and an
   * unknown name throws IllegalArgumentException, and neither is caught here. Other values are
   * stored as given, and a mismatch, such as a string for a boolean field, makes Field.set throw
   * IllegalArgumentException.
   */
  public static void setField(TsLinterRule rule, String fieldName, Object value)  {
    try {
      var foundField = allDeclaredFields(rule.getClass()).stream()
          .filter(candidate -> candidate.getName().equals(fieldName))
          .findFirst();
      if (foundField.isEmpty()) {
        return;
      }
      Class pType = foundField.get().getType();
      if (pType.isEnum()) {
        value = Enum.valueOf(pType, (String) value);
      }
      foundField.get().set(rule, value);
    } catch (IllegalAccessException e) {
      // Access failures are rethrown with the field and rule class named; allDeclaredFields has
      // already made each field accessible.
      throw new IllegalArgumentException("Failed to set field " + fieldName + " on rule " + rule.getClass(), e);
    }
  }

  /**
   * Collects the declared fields of the class, then of each superclass up to Object, makes each
   * one accessible, and caches the list per class. Static fields are included, because
   * getDeclaredFields returns them too. The cached list is returned directly, so callers must not
   * modify it.
   */
  private static List<Field> allDeclaredFields(Class type) {
    if (FIELDS_CACHE.containsKey(type)) {
      return FIELDS_CACHE.get(type);
    }
    var result = new ArrayList<Field>();
    var current = type;
    while (current != null) {
      for (Field field : current.getDeclaredFields()) {
        field.setAccessible(true);
        result.add(field);
      }
      current = current.getSuperclass();
    }
    FIELDS_CACHE.put(type, result);
    return result;
  }

}
