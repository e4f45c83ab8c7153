/*
 * Maps a path given from a workspace's point of view to the matching catalog path.
 */
package com.quabevel.pro.catalog.api;

/** Turns a workspace path into the catalog path it stands for. */
public interface FqnNormalizer {

    String normalizeFqn(String path);
}
