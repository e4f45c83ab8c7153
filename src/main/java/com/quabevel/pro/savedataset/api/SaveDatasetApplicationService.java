package com.quabevel.pro.savedataset.api;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Saves rows that a client holds (for example a query result) as a table: a session is started
 * with the table's definition, then the rows arrive in chunks.
 */
public interface SaveDatasetApplicationService {

    /** Returns the session id the chunks are sent with. */
    String startSession(StartSessionRepresentation params);

    /**
     * A chunk is a JSON array of rows, each an array of the column values in the session's column
     * order; null is NULL. The last chunk returns once every row is in the table.
     */
    void saveRows(String sessionId, @Nonnull InputStream inputStream, boolean isLast);
}
