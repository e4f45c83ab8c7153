/*
 * Works out what a change to a stored connection made stale and passes that to the event handler
 * of the connection's platform. processModifiedConnection compares the old and new settings
 * through changes, notifies the old platform, and also notifies the new one when the platform
 * changed. Removals notify with every change. flatTemplateUsers separately turns a template's
 * consumers into user ids. The only state is the injected services; nothing is kept between calls.
 */
package com.quabevel.pro.connectioninfo.infrastructure.events;

import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionTemplateInfo;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChange;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChangeDetails;
import com.quabevel.pro.template.api.model.TemplateConsumer;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.MemberType;

import jakarta.inject.Inject;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the connection's platform what a change or removal of a stored connection made stale, so
 * that no later request runs on server facts or pooled sessions of the old settings.
 */
public class ModifiedConnectionProcessor {
    private static final Logger log = LoggerFactory.getLogger(ModifiedConnectionProcessor.class);

    private final PlatformRegistry platformRegistry;
    private final GroupService groupService;
    private final UserClientService userService;

    @Inject
    public ModifiedConnectionProcessor(PlatformRegistry platformRegistry, GroupService groupService,
                                       UserClientService userService) {
        this.platformRegistry = platformRegistry;
        this.groupService = groupService;
        this.userService = userService;
    }

    /**
     * The caches are kept per connection, not per user, so the members of deleted groups need no
     * step of their own.
     */
    public ConnectionChangeDetails processModifiedConnection(DatabaseConnectionModificationType modification,
                                                             DatabaseConnectionInfo oldInfo,
                                                             DatabaseConnectionInfo newInfo,
                                                             Map<MemberType, Set<String>> deletedGroupMembers) {
        // The details are built even when nothing relevant changed; no platform hears of it then,
        // but the caller still gets the empty details.
        ConnectionChangeDetails details = new ConnectionChangeDetails(changes(oldInfo, newInfo));
        log.debug("{} of connection {}: {}", modification, newInfo.getId(), details.changes());
        // The old platform is told first, since its caches hold the old settings. A platform move
        // always counts as every change, so moving a connection from platform A to B notifies both
        // A and B with the full set.
        notifyPlatform(oldInfo, details);
        if (!Objects.equals(oldInfo.getPlatform(), newInfo.getPlatform())) {
            notifyPlatform(newInfo, details);
        }
        return details;
    }

    public void processDeletedConnection(DatabaseConnectionInfo connectionInfo, String userId) {
        log.debug("Connection {} removed by {}", connectionInfo.getId(), userId);
        // Every ConnectionChange is sent, since nothing cached for a removed connection stays
        // valid; userId is only logged.
        notifyPlatform(connectionInfo, new ConnectionChangeDetails(EnumSet.allOf(ConnectionChange.class)));
    }

    public void processDeletedTemplate(DatabaseConnectionTemplateInfo templateInfo, String userId) {
        // A template is handed on as the connection type it extends, so its platform drops the
        // same caches.
        processDeletedConnection(templateInfo, userId);
    }

    /** The users the consumers stand for, and the members of the groups that were deleted. */
    public Set<String> flatTemplateUsers(List<TemplateConsumer> consumers,
                                         Map<MemberType, Set<String>> deletedGroupMembers) {
        // The set starts with the USER members of the deleted groups. Other member types in the
        // map are ignored, and the map itself must not be null.
        Set<String> users = new HashSet<>(deletedGroupMembers.getOrDefault(MemberType.USER, Set.of()));
        // An ALL consumer adds every user id, yet the steps below still run; the set absorbs
        // duplicates.
        if (consumers.stream().anyMatch(c -> c.getType() == SubjectType.ALL)) {
            users.addAll(userService.allUserIds());
        }
        consumers.stream().filter(c -> c.getType() == SubjectType.USER).map(TemplateConsumer::getId).forEach(users::add);
        // All group ids go into one getGroupUserIds call, which is skipped when there are none.
        // For example, consumers USER u1 and GROUP g1 (members u1 and u2), plus deleted member u3,
        // give {u1, u2, u3}.
        List<String> groupIds = consumers.stream().filter(c -> c.getType() == SubjectType.GROUP)
                .map(TemplateConsumer::getId).toList();
        if (!groupIds.isEmpty()) {
            users.addAll(groupService.getGroupUserIds(groupIds));
        }
        return users;
    }

    /**
     * Other settings reach another server or log in differently, so what was learnt about the
     * server goes too; a new session script only needs new sessions.
     */
    private static Set<ConnectionChange> changes(DatabaseConnectionInfo oldInfo, DatabaseConnectionInfo newInfo) {
        // The maps are compared with Map.equals, so key order does not matter but value types do:
        // 5 and "5" differ and count as a change.
        if (!Objects.equals(oldInfo.getPlatform(), newInfo.getPlatform())
                || !Objects.equals(oldInfo.getDriverId(), newInfo.getDriverId())
                || !Objects.equals(oldInfo.getConnectionProperties(), newInfo.getConnectionProperties())
                || !Objects.equals(oldInfo.getAdvancedConnectionProperties(), newInfo.getAdvancedConnectionProperties())) {
            return EnumSet.allOf(ConnectionChange.class);
        }
        if (!Objects.equals(oldInfo.getScript(), newInfo.getScript())) {
            return EnumSet.of(ConnectionChange.CONNECTIONS);
        }
        // A change to the name or colour alone ends here and invalidates nothing.
        return EnumSet.noneOf(ConnectionChange.class);
    }

    private void notifyPlatform(DatabaseConnectionInfo connectionInfo, ConnectionChangeDetails details) {
        // Empty details never reach a handler.
        if (details.changes().isEmpty()) {
            return;
        }
        // A platform whose plug-in is gone has nothing cached.
        platformRegistry.getById(connectionInfo.getPlatform())
                .ifPresent(platform -> platform.getEventHandler().onConnectionChanged(connectionInfo.getId(), details));
    }
}
