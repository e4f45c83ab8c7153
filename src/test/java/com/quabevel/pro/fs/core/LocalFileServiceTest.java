/*
 * Runs LocalFileService on a temporary root: it stores a two-byte file of type "driver", then
 * looks it up by id, lists it by type and creation time, and deletes it.
 */
package com.quabevel.pro.fs.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.id.core.UuidIdGenerator;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileServiceTest {

    @TempDir
    Path root;

    @Test
    void storedFileIsFoundByIdListedByTypeAndDeleted() throws Exception {
        var files = new LocalFileService(root, new UuidIdGenerator());
        // The given name carries a relative part "../x/"; the next assertion expects only its last
        // element, "driver.jar", to be kept as the name.
        var stored = files.saveFileContent("driver", "../x/driver.jar", new ByteArrayInputStream(new byte[] {1, 2}));

        assertEquals("driver.jar", files.enforceFileAndGetName(stored.getId()).orElseThrow());
        assertEquals(2, Files.size(Path.of(files.enforceFileAndGetFilePath(stored.getId()).orElseThrow())));
        // A cutoff one second in the future puts the file just saved before it; the type
        // "trust-store" holds nothing, so its list is empty.
        assertEquals(List.of(stored.getId()), files.getFileIdsOfTypeCreatedBefore("driver", Instant.now().plusSeconds(1)));
        assertEquals(List.of(), files.getFileIdsOfTypeCreatedBefore("trust-store", Instant.now().plusSeconds(1)));

        files.deleteFile(stored.getId());
        assertFalse(files.exists(stored.getId()));
        // Deleting the file leaves the per-type directory under the root in place.
        assertTrue(Files.isDirectory(root.resolve("driver")));
    }
}
