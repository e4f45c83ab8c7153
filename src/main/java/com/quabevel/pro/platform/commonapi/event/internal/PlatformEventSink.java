/*
 * Routes an event object of any type to the publisher overload that matches its runtime type, and
 * logs whatever no overload takes.
 */
package com.quabevel.pro.platform.commonapi.event.internal;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.event.api.LocalNotification;
import com.quabevel.pro.event.api.Notification;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where platform plug-ins hand their events to the application's event bus.
 */
@Singleton
public class PlatformEventSink {
    private static final Logger log = LoggerFactory.getLogger(PlatformEventSink.class);

    private final EventPublisher eventPublisher;

    @Inject
    public PlatformEventSink(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void publish(Object event) {
        // Cases are tried top to bottom, so an object matching more than one type goes to the
        // first match. A null event throws NullPointerException because no case accepts null.
        switch (event) {
            case LocalNotification notification -> eventPublisher.publish(notification);
            case Notification notification -> eventPublisher.publish(notification);
            case Event domainEvent -> eventPublisher.publish(domainEvent);
            // Events of any other type are dropped after a debug line rather than failing.
            default -> log.debug("No subscriber can receive {}", event);
        }
    }
}
