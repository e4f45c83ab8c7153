/*
 * Lists the names allowed in SMDL: the root block types, the attribute names each block type
 * accepts, the block types that may nest inside entity, domain and domain_template, and the
 * permitted string values for type and aggregation_type fields. Set.of makes each set immutable
 * and throws on duplicate elements, so listing a name twice fails when the class is initialized.
 */
package com.cynerix.treesitter.smdl;

import java.util.Set;

public final class SmdlSchema {
  public static final Set<String> ROOT_BLOCKS =
      Set.of("entity", "domain", "domain_template");
  public static final Set<String> ENTITY_FIELDS = Set.of(
      "label", "description", "schema_name", "table_name",
      "query", "csl_package", "csl_block", "primary_key", "synonyms");
  public static final Set<String> DIMENSION_FIELDS =
      Set.of("label", "type", "description", "hidden", "expr", "synonyms");
  public static final Set<String> MEASURE_FIELDS =
      Set.of("label", "type", "description", "hidden", "aggregation_type",
          "expr", "filter", "synonyms");
  public static final Set<String> RELATIONSHIP_FIELDS =
      Set.of("label", "type", "expr");
  public static final Set<String> DOMAIN_FIELDS =
      Set.of("label", "description", "template", "values");
  public static final Set<String> DOMAIN_ENTITY_FIELDS =
      Set.of("include", "exclude");
  public static final Set<String> DOMAIN_FILTER_FIELDS =
      Set.of("expr", "unfiltered");
  /**
   * Empty, so no attribute name is listed for domain_template itself.
   */
  public static final Set<String> DOMAIN_TEMPLATE_FIELDS = Set.of();
  public static final Set<String> DOMAIN_TEMPLATE_PARAMETER_FIELDS =
      Set.of("type");

  public static final Set<String> ENTITY_BLOCKS =
      Set.of("dimension", "measure", "relationship");
  public static final Set<String> DOMAIN_BLOCKS =
      Set.of("entity", "filter");
  /**
   * Adds parameter to the block types listed for a domain.
   */
  public static final Set<String> DOMAIN_TEMPLATE_BLOCKS =
      Set.of("parameter", "entity", "filter");

  public static final Set<String> DIMENSION_TYPE_ENUM = Set.of(
      "text", "number", "date", "datetime", "bool",
      "integer", "float", "decimal");
  /**
   * Holds the same values as DIMENSION_TYPE_ENUM, in a separate set.
   */
  public static final Set<String> MEASURE_TYPE_ENUM = Set.of(
      "text", "number", "date", "datetime", "bool",
      "integer", "float", "decimal");
  public static final Set<String> MEASURE_AGGREGATION_TYPE_ENUM = Set.of(
      "count", "count_distinct", "sum", "avg", "max", "min",
      "median", "custom");
  public static final Set<String> RELATIONSHIP_TYPE_ENUM =
      Set.of("many_to_one", "one_to_one", "one_to_many");
  /**
   * A narrower set of types than the dimension and measure sets.
   */
  public static final Set<String> DOMAIN_TEMPLATE_PARAMETER_TYPE_ENUM =
      Set.of("text", "number", "bool");

  private SmdlSchema() {
  }
}
