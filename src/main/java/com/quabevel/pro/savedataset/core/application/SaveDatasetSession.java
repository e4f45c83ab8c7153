/*
 * Connects the row chunks a client posts with the save job that inserts them. start submits the
 * job on the executor, consumeRows parses each chunk and queues it, and the job's Rows iterator
 * takes chunks off the queue in order. The shared END marker ends the iterator. A failure on
 * either side cancels the job and is rethrown to the caller of consumeRows. start must return
 * before consumeRows is called, because consumeRows reads the job future.
 */
package com.quabevel.pro.savedataset.core.application;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.job.api.JobExecutionService;
import com.quabevel.pro.savedataset.api.StartSessionRepresentation;
import com.quabevel.pro.user.api.UserClientService;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One table being written: the save job runs on the executor as the user who started it and takes
 * the rows of each chunk as they are handed over.
 */
class SaveDatasetSession {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Put after the last chunk; compared by identity. */
    private static final List<List<String>> END = new ArrayList<>();

    private final StartSessionRepresentation params;
    /**
     * Filled by consumeRows on request threads and drained by Rows on the job thread. The queue
     * has no set bound, so add never waits for the job.
     */
    private final BlockingQueue<List<List<String>>> chunks = new LinkedBlockingQueue<>();
    private Future<?> job;

    private SaveDatasetSession(StartSessionRepresentation params) {
        this.params = params;
    }

    static SaveDatasetSession start(String id,
                                    ExecutorService executor,
                                    JobExecutionService jobExecutionService,
                                    UserClientService userClientService,
                                    StartSessionRepresentation params) {
        SaveDatasetSession session = new SaveDatasetSession(params);
        // The user and token are read on the calling thread and replayed with doAs on the executor
        // thread, so the job runs as the user who opened the session.
        String userId = userClientService.existingCurrentUserId();
        String tokenId = userClientService.currentUserTokenId();
        // Rows is an inner class, so it reads this session's queue.
        SaveDatasetJob.Parameters parameters = new SaveDatasetJob.Parameters(id, params, session.new Rows());
        session.job = executor.submit(() -> userClientService.doAs(userId, tokenId,
                () -> jobExecutionService.execute(SaveDatasetJob.DESCRIPTOR_ID, parameters)));
        return session;
    }

    void consumeRows(InputStream in, boolean isLast) {
        try {
            // a job that already failed (say, the table exists) ends the session at the next chunk
            if (job.isDone()) {
                awaitJob();
            }
            // A chunk that fails to parse throws before anything is queued, so the job never sees
            // part of a bad chunk.
            chunks.add(readRows(in));
            if (isLast) {
                chunks.add(END);
                // Blocks until the job has inserted every queued row, and rethrows the job's
                // failure.
                awaitJob();
            }
        } catch (RuntimeException e) {
            // stops a job that still waits for rows
            job.cancel(true);
            throw e;
        }
    }

    String getConnectionId() {
        return params.connectionId();
    }

    String getTableName() {
        return params.tableName();
    }

    private void awaitJob() {
        try {
            job.get();
        } catch (ExecutionException e) {
            // A runtime cause is rethrown unchanged so the caller sees the job's own exception;
            // any other cause is wrapped. A cancelled job makes get throw CancellationException,
            // which passes through as is.
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw new QuabevelRuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QuabevelRuntimeException(e);
        }
    }

    private static List<List<String>> readRows(InputStream in) {
        List<List<String>> rows = new ArrayList<>();
        try (JsonParser parser = JSON.createParser(in)) {
            // An empty stream, or a top-level value other than an array, is refused.
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new IllegalArgumentException("Rows must be sent as a JSON array of arrays");
            }
            // For [[1,"a",null]] the loop yields one row ["1", "a", null]; for [] it yields no
            // rows.
            while (parser.nextToken() == JsonToken.START_ARRAY) {
                List<String> row = new ArrayList<>();
                // numbers keep their text as sent, so no precision is lost
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    row.add(parser.currentToken() == JsonToken.VALUE_NULL ? null : parser.getText());
                }
                rows.add(row);
            }
            // The outer loop stops at the first token that does not start a row. Only the closing
            // bracket is accepted there, so [1] is refused.
            if (parser.currentToken() != JsonToken.END_ARRAY) {
                throw new IllegalArgumentException("A row must be a JSON array");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /** The rows of the chunks in order; waits for the next chunk until the last one came. */
    private class Rows implements Iterator<List<String>> {
        private Iterator<List<String>> current = Collections.emptyIterator();
        private boolean ended;

        @Override
        public boolean hasNext() {
            // Empty chunks are skipped by taking again. END is also empty, so once it is taken
            // hasNext returns false and never waits again.
            while (!current.hasNext() && !ended) {
                List<List<String>> chunk = take();
                ended = chunk == END;
                current = chunk.iterator();
            }
            return current.hasNext();
        }

        @Override
        public List<String> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return current.next();
        }

        private List<List<String>> take() {
            // The interrupt comes from job.cancel(true) in consumeRows. The flag is set again, and
            // the exception ends the insert and the job.
            try {
                return chunks.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new QuabevelRuntimeException("Saving the dataset was stopped", e);
            }
        }
    }
}
