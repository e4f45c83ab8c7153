/*
 * The annotation keeps RUNTIME retention because AsyncEventsModule finds it by reflection, and it
 * passes type and name unchanged to EventSubscriber.subscribe.
 */
package com.quabevel.pro.event.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter method of a Guice-built object as a handler of the parameter's event type.
 * AsyncEventsModule subscribes it when the object is created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {

    SubscriptionType type();

    String name();
}
