package com.quabevel.pro.autosave.core;

import com.quabevel.pro.catalog.api.AutosaveContextProvider;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.team.catalog.realtimeeditor.core.service.SessionService;

import jakarta.inject.Inject;

import java.util.List;

/**
 * The people editing an item are those with a live edit session on it. Pro has one user, so any session on
 * the item is that user's.
 */
public class LiveEditAutosaveContextProvider implements AutosaveContextProvider {

    private final SessionService sessionService;
    private final UserClientService userClientService;

    @Inject
    public LiveEditAutosaveContextProvider(final SessionService sessionService,
                                           final UserClientService userClientService) {
        this.sessionService = sessionService;
        this.userClientService = userClientService;
    }

    @Override
    public List<String> getAllCollaboratorIds(final String catalogItemId) {
        // With no session to leave out, otherSessions gives every session on the item.
        return sessionService.otherSessions(catalogItemId, null).isEmpty()
                ? List.of()
                : List.copyOf(userClientService.allUserIds());
    }
}
