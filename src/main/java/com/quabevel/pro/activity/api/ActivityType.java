/*
 * Enumerates activity kinds; each constant keeps a fixed lowercase name exposed by getName.
 */
package com.quabevel.pro.activity.api;

public enum ActivityType {

  JOB("job"),
  CATALOG("catalog"),
  LICENSE("license"),
  LICENSE_LIMIT("license_limit"),
  PROJECT_REVIEW("project_review"),
  PROJECT_REVIEW_COMMENT("project_review_comment"),
  CATALOG_COMMENT("catalog_comment"),
  OBJECT_STORE("objectstore"),
  SCIM("scim"),
  USER_DELETED("user_deleted");

  private final String name;

  ActivityType(String name) {
    this.name = name;
  }

  /**
   * OBJECT_STORE returns objectstore, without the underscore its constant has.
   */
  public String getName() {
    return name;
  }
}
