/*
 * Wraps a save session id in a single-field record.
 */
package com.quabevel.pro.savedataset.api;

public record SaveSessionRepresentation(String sessionId) {
}
