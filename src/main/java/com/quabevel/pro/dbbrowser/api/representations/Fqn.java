package com.quabevel.pro.dbbrowser.api.representations;

import javax.annotation.Nullable;

/** Name of a script declaration: full name, package path, file name and the declaration's own name. */
public record Fqn(String full, @Nullable String pkg, @Nullable String file, String name) {
}
