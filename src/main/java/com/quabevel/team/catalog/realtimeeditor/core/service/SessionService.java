/*
 * Tracks, for each catalog asset id, the open sessions editing it and the user behind each one.
 * The message handler records joins and leaves here and asks which other sessions should get a
 * message.
 */
package com.quabevel.team.catalog.realtimeeditor.core.service;

import com.google.inject.Singleton;

import jakarta.websocket.Session;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which live edit sessions edit which catalog asset. */
@Singleton
public class SessionService {
    /**
     * Maps an asset id to a map of session to user id; both levels are concurrent, and an asset's
     * entry is dropped once its last session leaves.
     */
    private final Map<String, Map<Session, String>> editorsByAsset = new ConcurrentHashMap<>();

    public void join(final String assetId, final String userId, final Session session) {
        editorsByAsset.computeIfAbsent(assetId, id -> new ConcurrentHashMap<>()).put(session, userId);
    }

    public void leave(final String assetId, final Session session) {
        // Removing the session and discarding an emptied map happen inside one computeIfPresent,
        // so a concurrent join on the same asset cannot add to a map that is being thrown away.
        editorsByAsset.computeIfPresent(assetId, (id, editors) -> {
            editors.remove(session);
            return editors.isEmpty() ? null : editors;
        });
    }

    public boolean isJoined(final String assetId, final Session session) {
        final var editors = editorsByAsset.get(assetId);
        return editors != null && editors.containsKey(session);
    }

    public List<Session> otherSessions(final String assetId, final Session session) {
        final var editors = editorsByAsset.getOrDefault(assetId, Map.of());
        // Sessions are compared by identity; an unknown asset gives an empty list.
        return editors.keySet().stream().filter(other -> other != session).toList();
    }

    /** The users with a session on the asset, each once. */
    public List<String> editorIds(final String assetId) {
        return editorsByAsset.getOrDefault(assetId, Map.of()).values().stream().distinct().toList();
    }

    /** Drops a closed session from every asset it edited. */
    public void invalidateSession(final Session session) {
        // Walks a snapshot of the asset ids because leave can remove entries from the live map.
        Set.copyOf(editorsByAsset.keySet()).forEach(assetId -> leave(assetId, session));
    }
}
