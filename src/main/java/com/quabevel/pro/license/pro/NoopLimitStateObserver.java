package com.quabevel.pro.license.pro;

import com.quabevel.pro.license.api.LimitStateObserver;
import com.quabevel.pro.license.api.LimitUsageSnapshot;

/**
 * Noop implementation of {@link LimitStateObserver} used in pro module.
 */
public class NoopLimitStateObserver implements LimitStateObserver {

  /**
   * Snapshots are dropped; nothing is recorded or reported in the pro module.
   */
  @Override
  public void observe(final LimitUsageSnapshot usage) {
    // Not implemented.
  }
}
