/*
 * Describes a script resource by scheme, id and optional script text; inmemory fixes the scheme,
 * and the Jackson annotation writes no type id property for it.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.annotation.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public record ScriptResourceRepresentation(
        String scheme,
        String id,
        @Nullable String script) implements ResourceRepresentation {

    public static ScriptResourceRepresentation inmemory(final String id, final String script) {
        return new ScriptResourceRepresentation("inmemory", id, script);
    }
}
