/*
 * Separates how one live edit message is delivered from who receives it, so the delivery path can
 * be bound differently per module.
 */
package com.quabevel.team.catalog.realtimeeditor.core.service;

import com.quabevel.team.catalog.realtimeeditor.core.socket.LiveEditMessage;

import jakarta.websocket.Session;

import java.util.Collection;

/** How a live edit message reaches the other editors of an asset. */
public interface BroadcastStrategy {
    void broadcast(LiveEditMessage message, Collection<Session> receivers);
}
