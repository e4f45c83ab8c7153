/*
 * Builds fixed English error texts; the formatted ones insert the command key or platform id as
 * given, inside single quotes.
 */
package com.quabevel.pro.platform.commonapi;

public final class Messages {

    private Messages() {
    }

    public static String getCommandNotRecognizedMessage(String commandKey) {
        return "Command '%s' is not recognized".formatted(commandKey);
    }

    public static String getPlatformNotFoundMessage(String platformId) {
        return "Platform '%s' is not supported".formatted(platformId);
    }

    public static String getPathToIndexIsEmptyMessage() {
        return "The path to index is empty";
    }
}
