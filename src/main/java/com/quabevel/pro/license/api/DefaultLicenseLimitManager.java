/*
 * Checks and reports license limits whose granted values come as strings from
 * LicenseLimitHandlerService, where a missing grant means unlimited. FEATURE limits are read as
 * booleans. RESOURCE limits compare a count from the ResourceUsageProvider registered for the
 * limit id against a numeric grant. QUOTA limits consume amounts within a time window through
 * LimitUsageService, and TIER limits compare positions in the limit's tier order. Each public
 * check first rejects a limit of the wrong kind; resource checks and quota consumption report
 * LimitUsageSnapshot states to the LimitStateObserver, while allLimits only builds snapshots.
 */
package com.quabevel.pro.license.api;

import com.google.inject.Inject;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLicenseLimitManager implements LicenseLimitManager {

  private static final Logger log = LoggerFactory.getLogger(DefaultLicenseLimitManager.class);

  private final LicenseLimitHandlerService handlerService;
  private final LimitUsageService usageService;
  private final LimitStateObserver stateObserver;

  /**
   * Configured limits, read only by allLimits for reporting.
   */
  private final Set<LicenseLimit> limits;

  private final Map<String, ResourceUsageProvider> resourceCounters;

  @Inject
  public DefaultLicenseLimitManager(
      LicenseLimitHandlerService handlerService,
      LimitUsageService usageService,
      LimitStateObserver stateObserver,
      Set<LicenseLimit> limits,
      Set<ResourceUsageProvider> resourceCounters) {
    this.handlerService = handlerService;
    this.usageService = usageService;
    this.stateObserver = stateObserver;
    this.limits = limits;
    this.resourceCounters = new HashMap<>();
    for (var counter : resourceCounters) {
      // put returns the earlier provider for the same limit id, so duplicates fail at construction
      // instead of one silently replacing the other.
      var previous = this.resourceCounters.put(counter.limit().id(), counter);
      if (previous != null)
        throw new IllegalStateException(
            "Duplicate ResourceUsageProvider for limit " + counter.limit().id());
    }
  }

  @Override
  public boolean isGranted(LicenseLimit limit) {
    requireKind(limit, LimitKind.FEATURE);

    var grant = handlerService.licenseLimit(limit.id());
    // A missing grant allows the feature; otherwise only a value parseBoolean accepts, true in any
    // letter case, grants it, so 1 or yes deny.
    return grant == null || Boolean.parseBoolean(grant);
  }

  @Override
  public boolean canUse(LicenseLimit limit) {
    requireKind(limit, LimitKind.RESOURCE);
    // Tenant-wide check only; a per-user limit must go through the overload that takes a user id.
    if (limit.perUser()) {
      throw new IllegalArgumentException(
          "Per-user resource limit " + limit.id() + " requires a userId");
    }
    // The count is passed as a supplier so no counter is consulted when the limit has no grant.
    return allowsOneMore(limit, () -> counterFor(limit).currentCount(), null);
  }

  @Override
  public boolean canUse(LicenseLimit limit, String userId) {
    requireKind(limit, LimitKind.RESOURCE);
    // The per-user count is requested even for a tenant-wide limit; only the observed snapshot
    // drops the user id then.
    return allowsOneMore(limit, () -> counterFor(limit).currentCount(userId), subjectOf(limit, userId));
  }

  @Override
  public LimitConsumptionStatistics tryConsume(LicenseLimit limit, long amount) {
    requireKind(limit, LimitKind.QUOTA);
    // Zero and negative amounts are rejected before any grant or usage lookup.
    if (amount <= 0L)
      throw new IllegalArgumentException("Consumed amount must be positive, was " + amount);

    // A grant that is not a whole number makes Long.parseLong throw here.
    var grant = numericGrant(limit);

    var currentWindowAnchor = handlerService.usageWindowAnchor();

    if (grant == null) {
      // In case limit for the feature is not set - just log the usage for statistics.
      logUsageForStatistics(limit, amount, currentWindowAnchor);
      // Logging failures were only warned about, so this result is returned even when nothing was
      // recorded.
      return LimitConsumptionStatistics.limitDisabled();
    }

    // The window is computed from the same anchor passed to tryConsume, so the usage read below
    // belongs to the window that was charged.
    var currentWindow = usageService.calculateWindow(limit.window(), currentWindowAnchor);
    var stats =
        usageService.tryConsume(limit.id(), amount, grant, limit.window(), currentWindowAnchor);
    // A grant of zero still goes through tryConsume but reports no snapshot. Otherwise usage is
    // read after the attempt; with grant 100 and usage 100 the snapshot is marked reached.
    if (grant != 0) {
      var usage = usageService.currentUsage(limit.id(), currentWindow);
      stateObserver.observe(
          LimitUsageSnapshot.quota(
              limit.id(),
              limit.displayName(),
              limit.description(),
              grant,
              usage,
              usage >= grant,
              currentWindow.end()));
    }
    return stats;
  }

  private void logUsageForStatistics(
      LicenseLimit limit, long amount, @Nullable Instant windowAnchor) {
    try {
      // Any runtime failure is caught so that recording statistics for an unlimited quota never
      // fails the caller.
      usageService.logUsage(limit.id(), amount, limit.window(), windowAnchor);
    } catch (RuntimeException e) {
      log.warn("Failed to log usage of unlimited {}", limit.id(), e);
    }
  }

  @Override
  public boolean meetsTier(LicenseLimit limit) {
    var requiredTier = limit.requiredTier();

    return meetsTier(limit, requiredTier);
  }

  @Override
  public List<LimitUsageSnapshot> allLimits(@Nullable String currentUserId) {
    // Builds snapshots only; nothing here is passed to the state observer, and the order follows
    // the injected set's iteration order.
    return limits.stream().map(limit -> snapshot(limit, currentUserId)).toList();
  }

  /**
   * Resolves the grant and computes the usage-gate verdict for a RESOURCE check, reporting both the
   * current count and the count a successful action would reach as observed states. Returns {@code
   * true} when unlimited or when {@code currentCount + 1 <= grant}.
   */
  private boolean allowsOneMore(
      LicenseLimit limit, LongSupplier currentCount, @Nullable String userId) {
    var grant = numericGrant(limit);
    // No grant allows the action without reading the count or observing anything.
    if (grant == null) return true;
    var current = currentCount.getAsLong();
    // Two states are observed: the present count and the count after one more use, each marked
    // reached when it is at or above the grant.
    stateObserver.observe(
        LimitUsageSnapshot.resource(
            userId,
            limit.id(),
            limit.displayName(),
            limit.description(),
            grant,
            current,
            current >= grant));
    var projected = current + 1;
    stateObserver.observe(
        LimitUsageSnapshot.resource(
            userId,
            limit.id(),
            limit.displayName(),
            limit.description(),
            grant,
            projected,
            projected >= grant));
    // With grant 5, a current count of 4 projects to 5 and is allowed, though it is marked
    // reached; a count of 5 projects to 6 and is denied.
    return projected <= grant;
  }

  private LimitUsageSnapshot snapshot(LicenseLimit limit, @Nullable String currentUserId) {
    return switch (limit.kind()) {
      // Feature snapshots reuse isGranted, so a missing grant reads as granted.
      case FEATURE ->
          LimitUsageSnapshot.feature(
              limit.id(), limit.displayName(), limit.description(), isGranted(limit));
      case QUOTA -> quotaSnapshot(limit);
      case RESOURCE -> resourceSnapshot(limit, currentUserId);
      case TIER -> tierSnapshot(limit);
    };
  }

  private LimitUsageSnapshot quotaSnapshot(LicenseLimit limit) {
    // Unlike tryConsume, a missing grant is reported rather than skipped, with reached false.
    var grant = numericGrant(limit);
    var currentWindowAnchor = handlerService.usageWindowAnchor();
    var currentWindow = usageService.calculateWindow(limit.window(), currentWindowAnchor);
    var usage = usageService.currentUsage(limit.id(), currentWindow);
    var reached = grant != null && usage >= grant;
    return LimitUsageSnapshot.quota(
        limit.id(),
        limit.displayName(),
        limit.description(),
        grant,
        usage,
        reached,
        currentWindow.end());
  }

  private LimitUsageSnapshot resourceSnapshot(LicenseLimit limit, @Nullable String currentUserId) {
    var grant = numericGrant(limit);
    // The counter is needed even for an ungranted limit, so counterFor throws when none is
    // registered.
    var count = currentCount(limit, currentUserId);
    var reached = grant != null && count >= grant;
    return LimitUsageSnapshot.resource(
        subjectOf(limit, currentUserId),
        limit.id(),
        limit.displayName(),
        limit.description(),
        grant,
        count,
        reached);
  }

  private LimitUsageSnapshot tierSnapshot(LicenseLimit limit) {
    var granted = handlerService.licenseLimit(limit.id());
    return LimitUsageSnapshot.tier(
        limit.id(),
        limit.displayName(),
        limit.description(),
        granted,
        // there is granted tier, but it ranks below the one required by the set limit
        granted != null && tierRank(limit, granted) < tierRank(limit, limit.requiredTier()));
  }

  /**
   * The owner token for a per-user limit, or {@code null} when the limit is tenant-wide so the
   * snapshot reads as a tenant row.
   */
  @Nullable
  private static String subjectOf(LicenseLimit limit, @Nullable String userId) {
    return limit.perUser() ? userId : null;
  }

  private long currentCount(LicenseLimit limit, @Nullable String currentUserId) {
    var counter = counterFor(limit);
    // A per-user limit without a user id falls back to the tenant-wide count.
    if (limit.perUser() && currentUserId != null) {
      return counter.currentCount(currentUserId);
    }
    return counter.currentCount();
  }

  @Nullable
  private Long numericGrant(LicenseLimit limit) {
    var grant = handlerService.licenseLimit(limit.id());
    // Non-numeric grants throw NumberFormatException, which reaches every caller unhandled.
    return grant == null ? null : Long.parseLong(grant);
  }

  private boolean meetsTier(LicenseLimit limit, String requiredTier) {
    requireKind(limit, LimitKind.TIER);

    var granted = handlerService.licenseLimit(limit.id());
    if (granted == null) return true; // unlimited

    // With tier order basic, team, enterprise and required tier team, a granted enterprise ranks 2
    // against 1 and passes, while a granted basic ranks 0 and fails.
    return tierRank(limit, granted) >= tierRank(limit, requiredTier);
  }

  private ResourceUsageProvider counterFor(LicenseLimit limit) {
    var counter = resourceCounters.get(limit.id());
    if (counter == null)
      throw new IllegalStateException(
          "No ResourceUsageProvider registered for limit " + limit.id());

    return counter;
  }

  private static int tierRank(LicenseLimit limit, String tier) {
    // A tier missing from the order, whether granted or required, throws instead of counting as
    // lowest.
    var rank = limit.tierOrder().indexOf(tier);
    if (rank < 0)
      throw new IllegalArgumentException(
          "Tier " + tier + " is not part of limit " + limit.id() + " order " + limit.tierOrder());
    return rank;
  }

  private static void requireKind(LicenseLimit limit, LimitKind expected) {
    // Shared guard for the public checks; a mismatched kind is treated as a caller error.
    if (limit.kind() != expected)
      throw new IllegalArgumentException(
          "Limit " + limit.id() + " is " + limit.kind() + ", expected " + expected);
  }
}
