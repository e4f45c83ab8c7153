package com.quabevel.script.api;

import javax.annotation.Nullable;

/**
 * Name of a declaration: full is "package path/file/name", pkg the package path, file the source file name.
 */
public record DeclFqn(String full, @Nullable String pkg, @Nullable String file, String name) {
}
