package com.quabevel.pro.event.api;

import com.quabevel.pro.event.api.internal.AnyEvent;

/** An informational message, batched like events while a batch is open. */
public interface Notification extends AnyEvent {
}
