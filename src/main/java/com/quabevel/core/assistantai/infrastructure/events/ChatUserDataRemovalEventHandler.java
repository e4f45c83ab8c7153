/*
 * Deletes every assistant session of a user when a UserDeletedEvent arrives, removing them one at
 * a time through the repository.
 */
package com.quabevel.core.assistantai.infrastructure.events;

import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.user.api.events.UserDeletedEvent;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Chats are personal: a removed user's assistant sessions go with them rather than to the new owner. */
public class ChatUserDataRemovalEventHandler {

    private static final Logger log = LoggerFactory.getLogger(ChatUserDataRemovalEventHandler.class);

    private final SessionRepository sessionRepository;

    @Inject
    public ChatUserDataRemovalEventHandler(SessionRepository sessionRepository) {
        this.sessionRepository = sessionRepository;
    }

    @Subscriber(type = SubscriptionType.UNICAST, name = "AssistantAi#UserDeleted")
    public void onUserDeleted(UserDeletedEvent event) {
        // Listed before deletion, so the logged count is the number found, not of confirmed
        // deletions. A failing delete stops the remaining ones and the log line. A user with no
        // sessions just logs zero.
        var sessions = sessionRepository.listSessions(event.getUserId());
        sessions.stream().map(SessionInfo::sessionId).forEach(sessionRepository::deleteSession);
        log.info("Removed {} assistant chats of deleted user {}", sessions.size(), event.getUserId());
    }
}
