package com.quabevel.core.lineage.api;

import javax.annotation.Nullable;

/**
 * A diagnostic attached to a lineage node, edge or reference.
 *
 * @param severity the diagnostic severity
 * @param code     a stable code categorising the diagnostic
 * @param message  a human-readable description
 * @param location a source location when available, or {@code null}
 */
public record LineageDiagnostic(String severity, String code, String message, @Nullable LineageLocation location) {

  /**
   * For a diagnostic with no known source location. The location is null.
   */
  public LineageDiagnostic(final String severity, final String code, final String message) {
    this(severity, code, message, null);
  }
}
