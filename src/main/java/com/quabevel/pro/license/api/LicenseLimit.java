package com.quabevel.pro.license.api;

import java.util.List;

/**
 * Definition of a single Pro license limit, used by {@link LicenseLimitManager} for enforcement and
 * for reporting limit usage.
 *
 * <p>Kind-specific attributes that don't apply to a given {@link #kind()} keep their defaults, so
 * they do <em>not</em> force an override — only quota limits need {@link #window()}, only
 * tier-gated limits need {@link #tierOrder()} / {@link #requiredTier()}.</p>
 */
public interface LicenseLimit {

  /** Stable key in the granted-limits map. */
  String id();

  /** Short row, tab and column label. */
  String displayName();

  /** Longer explanation shown with the value. */
  String description();

  /**
   * Decides which DefaultLicenseLimitManager methods accept this limit; a mismatched kind throws
   * IllegalArgumentException there.
   */
  LimitKind kind();

  /**
   * The period a {@link LimitKind#QUOTA} limit counts over ({@link LimitWindow#MONTHLY} by
   * default).
   */
  default LimitWindow window() {
    return LimitWindow.MONTHLY;
  }

  /**
   * Whether a {@link LimitKind#RESOURCE} limit counts resources <em>per owner</em> ({@code true})
   * or tenant-wide ({@code false}).
   */
  default boolean perUser() {
    return false;
  }

  /**
   * Tier names ordered from <b>lowest to highest</b> for a {@link LimitKind#TIER} limit — the rank
   * the gate compares the granted tier against. Unused for other kinds.
   */
  default List<String> tierOrder() {
    // The empty default makes every tier rank lookup throw, so TIER limits must override it.
    return List.of();
  }

  /** The minimal tier that satisfies a {@link LimitKind#TIER} limit. */
  default String requiredTier() {
    // TIER limits must override this; with the null default the rank lookup cannot succeed.
    return null;
  }

  /**
   * Hint messages a host may render when a {@link LimitKind#QUOTA} or {@link LimitKind#RESOURCE}
   * limit is approaching or has reached its grant. Integrations may override to customize.
   *
   * @throws IllegalStateException for FEATURE/TIER kinds — warning hints don't apply there
   */
  default Messages limitMessages() {
    // The switch names every LimitKind with no default, so adding a kind requires a case here.
    return switch (kind()) {
      case QUOTA ->
          new Messages(
              "Further use may be blocked soon if the limit is reached.",
              "Further use is blocked until the limit is raised.");
      case RESOURCE ->
          new Messages(
              "You'll not be able to add new resources as soon as limit is reached.",
              "No new resources can be added until you remove something or raise the limit.");
      case FEATURE, TIER ->
          throw new IllegalStateException("Only QUOTA and RESOURCE limits can be approached or reached.");
    };
  }

  /** The pair of hint messages a host may render alongside a limit. */
  record Messages(String approaching, String reached) {}
}
