package com.quabevel.pro.event.api.internal;

/** Common root of everything the event bus carries. */
public interface AnyEvent {
}
