/*
 * Answers who is collaborating on a catalog item by asking the realtime editor's session service
 * for the users editing it now.
 */
package com.quabevel.pro.autosave.core;

import com.quabevel.pro.catalog.api.AutosaveContextProvider;
import com.quabevel.team.catalog.realtimeeditor.core.service.SessionService;

import jakarta.inject.Inject;

import java.util.List;

/** The people editing an item are those with a live edit session on it. */
public class LiveEditAutosaveContextProvider implements AutosaveContextProvider {

    private final SessionService sessionService;

    @Inject
    public LiveEditAutosaveContextProvider(final SessionService sessionService) {
        this.sessionService = sessionService;
    }

    @Override
    public List<String> getAllCollaboratorIds(final String catalogItemId) {
        // Passes the item id straight through; the result is exactly what the session service
        // returns.
        return sessionService.editorIds(catalogItemId);
    }
}
