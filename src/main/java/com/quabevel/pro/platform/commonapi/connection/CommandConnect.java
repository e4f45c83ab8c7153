/*
 * Chooses which source of parameters a command builds its connection from.
 */
package com.quabevel.pro.platform.commonapi.connection;

/**
 * How a command connects: with the connection as saved, or with the values the form holds now.
 */
public enum CommandConnect {
    SAVED_CONNECTION,
    CONNECTION_FORM
}
