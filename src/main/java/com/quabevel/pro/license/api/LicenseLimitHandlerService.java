package com.quabevel.pro.license.api;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * Provider of PRO license limits and other license information. Used by {@link
 * LicenseLimitManager} implementations for usage checks.
 */
public interface LicenseLimitHandlerService {

  /**
   * Returns license limit value for the specified ID. In case there is no such limit - returns
   * <code>null</code>.
   */
  @Nullable
  String licenseLimit(String id);

  /**
   * Returns license id.
   *
   * @return license id.
   */
  String licenseId();

  /** Returns the anchor the counted usage window is aligned to, or {@code null} if there is none. */
  @Nullable
  Instant usageWindowAnchor();

  /** Refreshes the local license info cache. */
  void refreshLicenseInfo();
}
