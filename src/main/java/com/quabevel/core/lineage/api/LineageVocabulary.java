package com.quabevel.core.lineage.api;

/**
 * The names shared between the composer and the domains it composes.
 *
 * <p>These are plain strings rather than enums, so a domain may use names that are not
 * listed here.
 */
public final class LineageVocabulary {

  /** Domain names. */
  public static final String DOMAIN_CSL = "csl";

  public static final String DOMAIN_SEMANTIC = "semantic";

  /** Region kinds. */
  public static final String REGION_PROJECT = "project";
  public static final String REGION_MODEL = "model";

  /** Origins of edges; {@link #ORIGIN_SEAM} marks an edge drawn across a seam. */
  public static final String ORIGIN_CSL = "csl";
  /**
   * Origins share their strings with the domain names of the same name, so an origin and a domain
   * compare equal as strings.
   */
  public static final String ORIGIN_SEMANTIC = "semantic";
  /**
   * The composer also uses this as the source of the notice about regions left collapsed by the
   * round limit.
   */
  public static final String ORIGIN_SEAM = "seam";

  /** Node kinds. */
  public static final String KIND_BLOCK = "block";
  public static final String KIND_PACKAGE = "package";
  public static final String KIND_ENTITY = "entity";
  public static final String KIND_PHYSICAL = "physical";

  /** Edge kinds. */
  public static final String EDGE_CALLS = "calls";
  public static final String EDGE_FIELD_DEPENDENCY = "field_dependency";
  public static final String EDGE_FILTER_DEPENDENCY = "filter_dependency";
  public static final String EDGE_PHYSICAL_READ = "physical_read";
  public static final String EDGE_CROSS_ENTITY_REF = "cross_entity_ref";
  public static final String EDGE_PUBLISHES = "publishes";
  public static final String EDGE_UNRESOLVED = "unresolved";

  /** Attribute keys. */
  public static final String ATTRIBUTE_PROJECT_ID = "project_id";
  public static final String ATTRIBUTE_ASSET_ID = "asset_id";
  public static final String ATTRIBUTE_PACKAGE_ID = "package_id";
  public static final String ATTRIBUTE_PUBLISHED_PROJECT_ID = "published_project_id";

  /** Diagnostic severities. */
  public static final String SEVERITY_ERROR = "error";

  public static final String SEVERITY_WARNING = "warning";

  /**
   * Holds constants only and is never instantiated.
   */
  private LineageVocabulary() {
  }
}
