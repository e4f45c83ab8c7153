/*
 * Round trip for Compressor in GZIP mode: 100 copies of a small CSV are compressed, then the JDK's
 * GZIPInputStream must inflate them back to exactly the original bytes.
 */
package com.quabevel.pro.externalfs.core.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.quabevel.pro.externalfs.api.Compression;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class CompressorTest {

    @Test
    void gzipCompressedContentInflatesBackToTheOriginal() throws Exception {
        var original = "a,b\n1,2\n".repeat(100).getBytes(StandardCharsets.UTF_8);
        byte[] compressed;
        // The compressed stream is read in full inside the try block, before the compressor is
        // closed.
        try (var compressor = new Compressor(Compression.GZIP, new ByteArrayInputStream(original))) {
            compressed = compressor.compressedStream().readAllBytes();
        }

        assertArrayEquals(original, new GZIPInputStream(new ByteArrayInputStream(compressed)).readAllBytes());
    }
}
