/*
 * Connects the event bus to TemporaryTokenNotifier: each TemporaryTokenCreatedEvent is handed over
 * as its token id alone.
 */
package com.quabevel.team.user.infrastructure.event;

import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.team.user.core.application.TemporaryTokenNotifier;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenCreatedEvent;

import jakarta.inject.Inject;

/** Sends the mail of a temporary token once the transaction that created it has committed. */
public class TemporaryTokenEventHandler {
    private final TemporaryTokenNotifier notifier;

    @Inject
    public TemporaryTokenEventHandler(TemporaryTokenNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Private, so it is reached through the UNICAST subscription registered under this name rather
     * than called by other code.
     */
    @Subscriber(type = SubscriptionType.UNICAST, name = "TemporaryTokenEventHandler#TokenCreated")
    private void onTokenCreated(TemporaryTokenCreatedEvent event) {
        notifier.notify(event.getTokenId());
    }
}
