/*
 * Splits a client path under a root into the folder, the dataset and the key it names. resolve
 * walks the segments from the root while they are containers. The first non-container segment
 * becomes the dataset, and the segments consumed up to it become the prefix, which pathOf puts
 * back in front of listed items.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * A path under a root, resolved to what it addresses. Under a folder root the path starts with
 * the RIDs of the folders and the dataset walked into ("ri.compass.../ri.foundry...dataset.../");
 * what follows the dataset is a key inside it. Under a dataset root the whole path is the key.
 *
 * @param folderRid  the innermost folder reached (the root when it is a folder)
 * @param datasetRid the dataset's bucket name, null while still among folders
 * @param key        the key inside the dataset ("" for its root)
 * @param prefix     the part of the path before the key, given back to paths listed inside
 */
record FoundryTabPath(@Nullable String folderRid, @Nullable String datasetRid, String key, String prefix) {

    static FoundryTabPath resolve(String rootRid, @Nullable String path) {
        // A null path becomes "" and a leading slash is removed, so "/a" and "a" resolve alike.
        var rest = path == null ? "" : (path.startsWith("/") ? path.substring(1) : path);
        if (!FoundryBucketName.isContainer(rootRid)) {
            // Under a dataset root nothing is consumed: the prefix is empty and the whole rest is
            // the key.
            return new FoundryTabPath(null, rootRid, rest, "");
        }
        var folder = rootRid;
        var prefix = new StringBuilder();
        // Limit -1 keeps trailing empty segments, so "D/a/" gives the key "a/" with its slash
        // kept.
        var segments = rest.isEmpty() ? new String[0] : rest.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            var segment = segments[i];
            if (segment.isEmpty()) {
                // An empty segment, from "//" or a trailing slash among folders, ends the walk at
                // the last folder reached.
                break;
            }
            prefix.append(segment).append('/');
            if (!FoundryBucketName.isContainer(segment)) {
                var key = String.join("/", Arrays.copyOfRange(segments, i + 1, segments.length));
                return new FoundryTabPath(folder, segment, key, prefix.toString());
            }
            folder = segment;
        }
        // Reached only when every segment walked was a container: there is no dataset, and the key
        // is empty.
        return new FoundryTabPath(folder, null, "", prefix.toString());
    }

    boolean isInsideADataset() {
        return datasetRid != null;
    }

    /** The client path of something at the given place inside this location's dataset or folder. */
    String pathOf(String relative) {
        return prefix + relative;
    }
}
