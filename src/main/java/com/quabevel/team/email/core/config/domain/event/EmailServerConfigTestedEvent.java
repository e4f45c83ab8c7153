/*
 * Event carrying the id of the user who tested the email server configuration, and whether the
 * test succeeded.
 */
package com.quabevel.team.email.core.config.domain.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

@Value
public class EmailServerConfigTestedEvent implements Event {
    String userId;
    boolean success;
}
