/*
 * Immutable description of one parsed source, with a uri and a file name derived from its fields.
 */
package com.quabevel.script.core.lang;

/**
 * One script as parsed: scheme and id name its resource, path is the script's path and packagePath the path of
 * its package (empty outside any package).
 */
public record SourceCode(String scheme, String id, String path, String packageId, String packagePath, String text) {

    public String uri() {
        return scheme + ":" + id;
    }

    /** The file name: the last segment of the path. */
    public String fileName() {
        // Without a slash lastIndexOf gives -1, so the whole path is returned; "a/b.q" gives
        // "b.q".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
