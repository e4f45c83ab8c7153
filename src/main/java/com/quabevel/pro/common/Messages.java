/*
 * Builds error text for an unknown enum id. The name comes first in the output, so ("x", "Color")
 * gives Unknown Color value: 'x'.
 */
package com.quabevel.pro.common;

public final class Messages {

    private Messages() {
    }

    public static String getUnknownEnumIdMessage(String id, String name) {
        return "Unknown %s value: '%s'".formatted(name, id);
    }
}
