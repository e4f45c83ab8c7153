/*
 * Reports usage of the email server configuration to the tracking service by handling domain
 * events. A saved config sends one fixed event name; a tested config sends a success or failure
 * name chosen by the test outcome. Each event carries the acting user's id and an empty property
 * map.
 */
package com.quabevel.team.email.infrastructure.event;

import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.team.email.core.config.domain.event.EmailServerConfigSavedEvent;
import com.quabevel.team.email.core.config.domain.event.EmailServerConfigTestedEvent;

import jakarta.inject.Inject;

import java.util.Map;

public class EmailServerConfigUsageTracker {

  /**
   * These names are the identifiers sent to the tracking service.
   */
  private static final String SAVE_EVENT = "EMAIL_SERVER_CONFIG_SAVE_EVENT";
  private static final String TEST_SUCCESSFUL_EVENT = "EMAIL_SERVER_CONFIG_TEST_SUCCESSFUL_EVENT";
  private static final String TEST_FAILED_EVENT = "EMAIL_SERVER_CONFIG_TEST_FAILED_EVENT";

  private final TrackingService trackingService;

  @Inject
  public EmailServerConfigUsageTracker(final TrackingService trackingService) {
    this.trackingService = trackingService;
  }

  /**
   * Marked as a unicast subscriber under a fixed name, which keeps it apart from other handlers of
   * the same event.
   */
  @Subscriber(type = SubscriptionType.UNICAST, name = "EmailServerConfigUsageTracker#ConfigSaved")
  private void onSave(final EmailServerConfigSavedEvent event) {
    trackingService.sendEvent(SAVE_EVENT, event.getUserId(), Map.of());
  }

  @Subscriber(type = SubscriptionType.UNICAST, name = "EmailServerConfigUsageTracker#ConfigTested")
  private void onTest(final EmailServerConfigTestedEvent event) {
    // The test result only selects the event name; no detail about the failure is forwarded.
    String eventType = (event.isSuccess()) ? TEST_SUCCESSFUL_EVENT : TEST_FAILED_EVENT;
    trackingService.sendEvent(eventType, event.getUserId(), Map.of());
  }

}
