/*
 * An immutable event that carries only the id of a created temporary token.
 */
package com.quabevel.team.user.core.domain.model.identity;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

@Value
public class TemporaryTokenCreatedEvent implements Event {
    String tokenId;
}
