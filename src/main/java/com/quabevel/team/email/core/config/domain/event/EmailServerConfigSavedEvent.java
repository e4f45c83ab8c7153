/*
 * Event carrying the id of the user who saved the email server configuration.
 */
package com.quabevel.team.email.core.config.domain.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

@Value
public class EmailServerConfigSavedEvent implements Event {
    String userId;
}
