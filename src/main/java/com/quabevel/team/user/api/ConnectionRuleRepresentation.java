/*
 * Lombok data holder for connect and response timeout integers; the ConstructorProperties names
 * let deserializers bind constructor arguments by property name.
 */
package com.quabevel.team.user.api;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Connect and response timeouts for a connection.
 *
 */
@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"connectTimeout", "responseTimeout"}))
@NoArgsConstructor
public final class ConnectionRuleRepresentation {

  private int connectTimeout;
  private int responseTimeout;
}
