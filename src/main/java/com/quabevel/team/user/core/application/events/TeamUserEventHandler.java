/*
 * Turns user lifecycle events into analytics tracking calls and into activity-log entries.
 * Registration, enabling and disabling each send one tracking event keyed by the acting admin. The
 * event carries a property map built by getProperties from the installation, the hashed license
 * key and the team's user counts. Deletion skips tracking and is forwarded to the activity logging
 * service instead.
 */
package com.quabevel.team.user.core.application.events;

import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.license.core.domain.model.License;
import com.quabevel.pro.license.core.domain.model.LicenseRepository;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.events.UserDeletedEvent;
import com.quabevel.pro.user.api.events.UserDisabledEvent;
import com.quabevel.pro.user.api.events.UserEnabledEvent;
import com.quabevel.pro.user.api.events.UserRegisteredEvent;
import com.quabevel.team.user.core.application.activity.TeamUserActivityLoggingService;

import jakarta.inject.Inject;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUserEventHandler {
    private static final Logger log = LoggerFactory.getLogger(TeamUserEventHandler.class);

    /**
     * Sent both for a new registration and for re-enabling a user, so tracking sees both as a user
     * being added.
     */
    private static final String EVENT_USER_ADDED = "USER_ADDED_EVENT";
    private static final String EVENT_USER_DISABLED = "USER_DISABLED_EVENT";

    private static final String PROPERTY_INSTALLATION_ID = "installation_id";
    private static final String PROPERTY_LICENSE_KEY = "license_key";
    private static final String PROPERTY_USER_EMAIL = "user_email";
    private static final String PROPERTY_ENABLED_USERS = "enabled_users";
    private static final String PROPERTY_DISABLED_USERS = "disabled_users";
    /**
     * Used as the license_key value when the repository holds no license.
     */
    private static final String NOT_SPECIFIED = "Not specified";

    private final TrackingService trackingService;
    private final LicenseApplicationService licenseService;
    private final LicenseRepository licenceRepository;
    private final TeamUserActivityLoggingService activityLoggingService;

    @Inject
    public TeamUserEventHandler(TrackingService trackingService, LicenseApplicationService licenseService,
            LicenseRepository licenceRepository, TeamUserActivityLoggingService activityLoggingService) {
        this.trackingService = trackingService;
        this.licenseService = licenseService;
        this.licenceRepository = licenceRepository;
        this.activityLoggingService = activityLoggingService;
    }

    /**
     * Each handler is subscribed by name with UNICAST delivery; the tracking identity is the admin
     * who acted, not the affected user.
     */
    @Subscriber(type = SubscriptionType.UNICAST, name = "TeamUserManagement#UserRegistered")
    private void onUserRegistered(UserRegisteredEvent event) {
        trackingService.sendEvent(EVENT_USER_ADDED, event.getAdminId(),
                getProperties(event.getUserEmail(), event.getEnabledUsers(), event.getDisabledUsers()));
    }

    @Subscriber(type = SubscriptionType.UNICAST, name = "TeamUserManagement#UserDisabled")
    private void onUserDisabled(UserDisabledEvent event) {
        trackingService.sendEvent(EVENT_USER_DISABLED, event.getAdminId(),
                getProperties(event.getUserEmail(), event.getEnabledUsers(), event.getDisabledUsers()));
    }

    /**
     * Reports USER_ADDED_EVENT, the same name as registration, because an enabled user counts
     * again as an active user.
     */
    @Subscriber(type = SubscriptionType.UNICAST, name = "TeamUserManagement#UserEnabled")
    private void onUserEnabled(UserEnabledEvent event) {
        trackingService.sendEvent(EVENT_USER_ADDED, event.getAdminId(),
                getProperties(event.getUserEmail(), event.getEnabledUsers(), event.getDisabledUsers()));
    }

    /**
     * Only this handler writes to the activity log, passing both the deleted user and the user
     * given by getNewUserId and getNewUsername, plus who triggered it.
     */
    @Subscriber(type = SubscriptionType.UNICAST, name = "TeamUserManagement#UserDeleted")
    private void onUserDeleted(UserDeletedEvent event) {
        log.info("onUserDeleted gets called with event = {}.", event);
        activityLoggingService.notifyUserDeleted(event.getUserId(), event.getUsername(), event.getNewUserId(),
                event.getNewUsername(), event.getTriggeredById());
    }

    /**
     * Looks up the installation and license on every call. The raw license key is never sent; it
     * is replaced by its MD5 hex digest. Map.of throws NullPointerException on any null value, so
     * a null userEmail or installation id makes the tracking call fail. The long counts are boxed
     * to Long.
     */
    private Map<String, Object> getProperties(String userEmail, long enabledUsers, long disabledUsers) {
        return Map.of(PROPERTY_INSTALLATION_ID, licenseService.installationInfo().getInstallationId(),
                PROPERTY_LICENSE_KEY, licenceRepository.getLicense()
                                                       .map(License::getLicenseKey)
                                                       .map(DigestUtils::md5Hex)
                                                       .orElse(NOT_SPECIFIED),
                PROPERTY_USER_EMAIL, userEmail, PROPERTY_ENABLED_USERS, enabledUsers,
                PROPERTY_DISABLED_USERS, disabledUsers);
    }
}
