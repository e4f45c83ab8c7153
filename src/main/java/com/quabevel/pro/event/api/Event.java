package com.quabevel.pro.event.api;

import com.quabevel.pro.event.api.internal.AnyEvent;

/** A domain event: batched inside a transaction and delivered only after it commits. */
public interface Event extends AnyEvent {
}
