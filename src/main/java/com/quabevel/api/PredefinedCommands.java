/*
 * Builds named commands for the client and sends them through the CommandChannel.
 */
package com.quabevel.api;

import com.quabevel.api.model.CommandMessage;

import jakarta.inject.Inject;

import java.util.Map;

/** Commands the server sends to the client by name. */
public class PredefinedCommands {

    /**
     * Method name of the notification the client receives.
     */
    static final String OPEN_BROWSER = "openBrowser";

    private final CommandChannel commandChannel;

    @Inject
    public PredefinedCommands(final CommandChannel commandChannel) {
        this.commandChannel = commandChannel;
    }

    /** Asks the current user's client to open the URL in a browser tab. */
    public void openBrowserForCurrentUser(final String url) {
        commandChannel.sendMessageForCurrentUser(new CommandMessage(OPEN_BROWSER, Map.of("url", url)));
    }
}
