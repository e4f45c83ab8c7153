package com.quabevel.pro.event.api.internal;

/** Implemented by the event bus; nothing calls a member of it yet. */
public interface EventSynchronizer {
}
