package com.quabevel.core.lineage.api;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Builds an immutable map of attributes for a lineage item.
 */
public final class LineageAttributes {
  
  /**
   * Later puts overwrite earlier ones under the same key.
   */
  private final Map<String, String> attributes = new LinkedHashMap<>();

  /** Adds {@code attribute} with {@code value}, overwriting any existing entry. */
  public LineageAttributes put(final String attribute, final String value) {
    // A null value is accepted here, but build then throws, because Map.copyOf rejects nulls.
    attributes.put(attribute, value);
    return this;
  }

  /** Adds {@code attribute} only when {@code value} is present. A null or blank value contributes nothing, not even a key. */
  public LineageAttributes putIfPresent(final String attribute, @Nullable final String value) {
    if (value != null && !value.isBlank()) {
      attributes.put(attribute, value);
    }

    return this;
  }

  /**
   * A snapshot: puts made after build do not change a map already built.
   */
  public Map<String, String> build() { return Map.copyOf(attributes); }
}
