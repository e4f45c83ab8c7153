package com.quabevel.pro.platform.foundry.core.command.handler;

import com.quabevel.pro.platform.commonapi.command.handler.AbstractCommandHandler;

import jakarta.inject.Inject;

public class FoundryCommandHandler extends AbstractCommandHandler {
    /** Returns the names of the reachable Spaces. */
    public static final String COMMAND_GET_SPACES = "get_spaces";
    /** Returns the Project names of the selected or only Space. */
    public static final String COMMAND_GET_PROJECTS = "get_projects";

    @Inject
    public FoundryCommandHandler() {
        // The command name constants above are the keys requests use to reach these sub-handlers.
        addHandler(COMMAND_GET_SPACES, new FoundryGetSpacesCommandHandler());
        addHandler(COMMAND_GET_PROJECTS, new FoundryGetProjectsCommandHandler());
    }
}
