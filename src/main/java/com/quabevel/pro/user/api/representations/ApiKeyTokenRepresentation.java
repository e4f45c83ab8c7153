package com.quabevel.pro.user.api.representations;

/** A new API key's id and its signed token. */
public record ApiKeyTokenRepresentation(String id, String token) {
}
