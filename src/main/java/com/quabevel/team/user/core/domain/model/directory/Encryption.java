/*
 * Connection encryption modes a ServerSettings can choose for the directory server.
 */
package com.quabevel.team.user.core.domain.model.directory;

public enum Encryption {
    PLAIN,
    START_TLS,
    SIMPLE_TLS
}
