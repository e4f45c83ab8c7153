/*
 * Builds object-store keys by joining folder paths and names with a single slash.
 */
package com.quabevel.pro.common.utils;

/**
 * Paths in object stores, where folders are key prefixes ending with "/" and the root is "".
 */
public final class FlatFileSystemUtil {

    private static final String SEPARATOR = "/";

    private FlatFileSystemUtil() {
    }

    /**
     * Appends a name to a folder path with one separator between them: ("dir/", "f") and
     * ("dir", "f") give "dir/f", and ("", "f") gives "f".
     */
    public static String concat(String path, String name) {
        // An empty path is the root, so no separator is put in front of the name.
        if (path.isEmpty() || path.endsWith(SEPARATOR)) {
            return path + name;
        }
        return path + SEPARATOR + name;
    }

    /**
     * The path of a file in a folder, relative to the root: like concat, without a leading
     * separator, so ("/", "f") gives "f" and ("/dir/", "f") gives "dir/f".
     */
    public static String getRelativePath(String path, String filename) {
        String joined = concat(path, filename);
        // Only one leading separator is removed: ("//", "f") gives "/f".
        return joined.startsWith(SEPARATOR) ? joined.substring(SEPARATOR.length()) : joined;
    }
}
