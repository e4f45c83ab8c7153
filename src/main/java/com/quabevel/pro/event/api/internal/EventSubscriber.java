/*
 * Registers a Consumer for one event class under a name and SubscriptionType; AsyncEventsModule
 * calls this for every @Subscriber method it finds.
 */
package com.quabevel.pro.event.api.internal;

import com.quabevel.pro.event.api.SubscriptionType;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public interface EventSubscriber {

    <E extends AnyEvent> void subscribe(@Nonnull Class<E> eventClass, @Nonnull SubscriptionType type,
                                        @Nonnull String subscriptionName, @Nonnull Consumer<E> subscriber);
}
