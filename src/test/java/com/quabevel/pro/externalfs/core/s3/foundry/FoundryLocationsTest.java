/*
 * Checks FoundryLocations.changeableAt, which takes a starting rid and a path and gives the
 * dataset rid and the key inside it. A pinned rid, made of the dataset rid plus a transaction
 * suffix, is refused as a permission matter; paths outside a dataset's files are refused as
 * unsupported.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.core.exception.FunctionalityNotSupportedException;

import org.junit.jupiter.api.Test;

class FoundryLocationsTest {

    private static final String FOLDER = "ri.compass.main.folder.1";
    private static final String DATASET = "ri.foundry.main.dataset.0a1b2c3d-0000-4000-8000-00000000000a";
    private static final String PINNED = DATASET + ".ri.foundry.main.transaction.0a1b2c3d-0000-4000-8000-00000000000b";

    @Test
    void aFolderTabPathResolvesToTheDatasetKeyAndBack() {
        // The path starts with the dataset rid, so the dataset is found there, and the rest,
        // "in/a.csv", becomes the key.
        var location = FoundryLocations.changeableAt(FOLDER, DATASET + "/in/a.csv");

        assertEquals(DATASET, location.datasetRid());
        assertEquals("in/a.csv", location.key());
        // pathOf rebuilds a full path by putting the dataset rid in front of another key.
        assertEquals(DATASET + "/in/b.csv", location.pathOf("in/b.csv"));
    }

    @Test
    void changesOutsideAWritableDatasetsFilesAreRefused() {
        // A folder rid with nothing below it, or the dataset root with an empty key, names no file
        // and throws FunctionalityNotSupportedException.
        assertThrows(FunctionalityNotSupportedException.class, () -> FoundryLocations.changeableAt(FOLDER, "ri.compass.main.folder.2/"));
        assertThrows(FunctionalityNotSupportedException.class, () -> FoundryLocations.changeableAt(FOLDER, DATASET + "/"));
        assertThrows(PermissionDeniedException.class, () -> FoundryLocations.changeableAt(PINNED, "a.csv"));
    }
}
