/*
 * Gives upload content in the requested compression. NONE passes the caller's stream through
 * unchanged. Any other value gzips the whole content into a temporary file and reopens that file
 * for reading. Callers read compressedStream and then close, which deletes the file.
 */
package com.quabevel.pro.externalfs.core.service;

import com.quabevel.pro.externalfs.api.Compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/**
 * Gives the content in the requested compression. Compressed content is written to a temporary
 * file first, so the upload gets a stream of known end; closing removes the file.
 */
public class Compressor implements AutoCloseable {

    private final InputStream compressed;
    private final Path temporary;

    public Compressor(Compression compression, InputStream data) throws IOException {
        if (compression == Compression.NONE) {
            this.compressed = data;
            this.temporary = null;
            return;
        }
        // Every compression other than NONE is written as gzip.
        this.temporary = Files.createTempFile("compressed", ".gz");
        // The gzip stream is closed before the file is reopened, which writes its trailer, so the
        // file holds complete gzip data.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(temporary))) {
            data.transferTo(out);
        }
        this.compressed = Files.newInputStream(temporary);
    }

    public InputStream compressedStream() {
        return compressed;
    }

    @Override
    public void close() throws IOException {
        // With NONE the caller's stream is not closed here; it stays with the caller.
        if (temporary != null) {
            compressed.close();
            Files.deleteIfExists(temporary);
        }
    }
}
