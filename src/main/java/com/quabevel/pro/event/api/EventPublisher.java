/*
 * Each event kind has its own overload, and Java picks the overload from the argument's
 * compile-time type.
 */
package com.quabevel.pro.event.api;

import javax.annotation.Nonnull;

public interface EventPublisher {

    void publish(@Nonnull Event event);

    void publish(@Nonnull Notification event);

    void publish(@Nonnull LocalNotification event);
}
