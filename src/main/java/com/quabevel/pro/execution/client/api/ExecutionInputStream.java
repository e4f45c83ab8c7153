package com.quabevel.pro.execution.client.api;

import com.quabevel.pro.execution.common.api.ExecutionException;
import com.quabevel.pro.execution.common.api.representations.ExecutionMetadata;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * {@link InputStream} that is used to return streaming results for a script, presenting those
 * with correct metadata if inspected.
 * <p>
 * Using {@link #read()} will not close the input stream on EOF, and users of this stream must
 * always close it themselves, or preferably use as a resource variable (try-resource).
 * <p>
 * Since this stream extends {@link FilterInputStream}, clients can freely use any of its read
 * methods.  {@link FilterInputStream} has a default implementation for
 * {@link InputStream#readAllBytes()}, which could be used when the entire stream is meant to
 * be consumed and buffered all at one time as a byte array.  However, streams are best
 * consumed with a buffer of appropriate size.
 */
public class ExecutionInputStream extends FilterInputStream {
    private final CompletableFuture<ExecutionMetadata> metadataFuture;
    /**
     * Volatile, so a value cached by one reader is visible to others. Two threads may both call
     * join, which yields the same result.
     */
    private volatile ExecutionMetadata metadata;

    public ExecutionInputStream(InputStream in, CompletableFuture<ExecutionMetadata> metadataFuture) {
        super(in);
        this.metadataFuture = metadataFuture;
    }

    @Override
    public int read() throws IOException {
        return checkEof(super.read());
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return checkEof(super.read(b, off, len));
    }

    private int checkEof(final int result) {
        // Metadata is also checked before EOF once the future is done, so a failed execution
        // throws from read in mid-stream instead of only at the end.
        if (result == -1 || metadataFuture.isDone()) {
            awaitMetadata();
        }
        return result;
    }

    /**
     * Blocks the calling thread until stream metadata is available, but will not close the
     * input stream.
     * <p>
     * Reading stream data on EOF will already result in metadata becoming available.  If stream is
     * closed without being consumed, calling this will block until execution is complete.
     * @return {@link ExecutionMetadata} with execution details (completion status, duration, etc)
     */
    public ExecutionMetadata awaitMetadata() {
        if (metadata != null) {
            return metadata;
        }

        try {
            metadata = metadataFuture.join();
        } catch (CompletionException ex) {
            // The cause is unwrapped into ExecutionException. Metadata stays null, so every later
            // call joins again and rethrows.
            throw ExecutionException.buildFromThrowable(ex.getCause());
        }
        return metadata;
    }
}
