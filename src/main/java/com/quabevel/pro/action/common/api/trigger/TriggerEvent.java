package com.quabevel.pro.action.common.api.trigger;

import com.quabevel.pro.action.common.api.TriggerType;
import com.quabevel.pro.event.api.Event;

/** Something happened to a project that its actions may be started by. */
public record TriggerEvent(TriggerType triggerType, String projectId) implements Event {
}
