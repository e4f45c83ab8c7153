package com.quabevel.pro.event.api;

import com.quabevel.pro.event.api.internal.AnyEvent;

/** A notification for this node only, dispatched at once and never batched. */
public interface LocalNotification extends AnyEvent {
}
