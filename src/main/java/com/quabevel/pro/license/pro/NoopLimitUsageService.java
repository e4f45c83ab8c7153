package com.quabevel.pro.license.pro;

import com.quabevel.pro.license.api.LimitConsumptionStatistics;
import com.quabevel.pro.license.api.LimitUsageService;
import com.quabevel.pro.license.api.LimitWindow;
import com.quabevel.pro.license.api.UsageCountWindow;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * Noop implementation of {@link LimitUsageService} for pro module.
 */
public class NoopLimitUsageService implements LimitUsageService {

  /**
   * Bounds of the single window returned for every input: the epoch to a far-future instant.
   */
  private static final Instant TOTAL_START = Instant.EPOCH;
  private static final Instant TOTAL_END = Instant.parse("9999-01-01T00:00:00Z");

  @Override
  public long currentUsage(final String limitId, final LimitWindow window, final Instant windowAnchor) {
    // Usage is never counted, so every limit, window and anchor reads as zero.
    return 0L;
  }

  @Override
  public long currentUsage(final String limitId, final UsageCountWindow window) {
    return 0L;
  }

  @Override
  public LimitConsumptionStatistics tryConsume(
      final String limitId,
      final long amount,
      final long limit,
      final LimitWindow window,
      final Instant windowAnchor) {
    // Nothing is consumed; callers get limit-disabled statistics whatever amount or limit is
    // passed.
    return LimitConsumptionStatistics.limitDisabled();
  }

  @Override
  public void logUsage(
      final String limitId,
      final long amount,
      final LimitWindow window,
      final @Nullable Instant windowAnchor) {
    // Not implemented.
  }

  /**
   * No-op window calculation that always returns a window covering the whole time range.
   *
   * @param window Type of usage window (e.g., daily, weekly, monthly)
   * @param windowAnchor Optional anchor of the usage window, ignored
   * @return Calculated usage count window
   */
  @Override
  public UsageCountWindow calculateWindow(final LimitWindow window, final @Nullable Instant windowAnchor) {
    // The window type and anchor never change the range.
    return new UsageCountWindow(TOTAL_START, TOTAL_END);
  }
}
