package com.quabevel.pro.dbbrowser.api.representations;

import com.quabevel.script.api.Position;

/** Where a declaration of a script is: its resource (scheme, id, path) and the place in it. */
public record CodePosition(String scheme, String resourceId, String resourcePath, Position position) {
}
