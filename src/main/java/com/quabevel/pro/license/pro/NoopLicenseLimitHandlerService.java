/*
 * Stands in for license limit handling: refreshing does nothing, any limit lookup returns null,
 * the license id is the fixed string "pro", and no usage window anchor instant is given.
 */
package com.quabevel.pro.license.pro;

import com.quabevel.pro.license.api.LicenseLimitHandlerService;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Noop implementaion of LicenseLimitHandlerService {@link LicenseLimitHandlerService}.
 */
public class NoopLicenseLimitHandlerService implements LicenseLimitHandlerService {

  @Override
  public void refreshLicenseInfo() {
  }

  @Override
  public String licenseLimit(final String limitName) {
    return null;
  }

  @Override
  public String licenseId() {
    return "pro";
  }

  @Override
  public @Nullable Instant usageWindowAnchor() {
    return null;
  }
}
