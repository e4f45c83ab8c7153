/*
 * Lists the roles of chat messages, each with its lowercase wire value.
 */
package com.quabevel.core.assistantai.core.model;

import java.util.Arrays;

public enum ChatRole {
    USER("user"),
    ASSISTANT("assistant"),
    SYSTEM("system");

    private final String value;

    ChatRole(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup: "user" gives USER, while "User" or null throws
     * IllegalArgumentException.
     */
    public static ChatRole fromValue(final String value) {
        return Arrays.stream(values())
                .filter(role -> role.value.equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown chat role: " + value));
    }
}
