/*
 * Holds one editor session's state in this process: its ids, fixed preference overrides, at most
 * one open DataProvider and the AbortTracker of the latest run. dataProvider and
 * closeDataProviders share the provider list under the object's monitor, so opening and closing
 * never interleave. startExecution and abortExecution take no lock and use a volatile field
 * instead. After closeDataProviders, the next dataProvider call opens a new connection through its
 * opener.
 */
package com.quabevel.pro.execution.common.api.model;

import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * An editor session on one connection in this process. It keeps its database connection open between runs,
 * so that session state (current database, variables, temporary tables) carries over, and it knows the run in
 * progress so that run can be aborted.
 */
public class LocalExecutionSession {
    @Getter
    private final String id;
    @Getter
    private final String connectionId;
    @Getter
    private final String userId;
    /** Preference id to value, overriding the user's preferences in this session. */
    @Getter
    private final Map<String, Object> preferenceOverrides;
    /**
     * Holds zero or one provider. An empty list means closed, and it is touched only inside
     * synchronized methods.
     */
    private final List<DataProvider> dataProviders = new ArrayList<>();
    @Nullable
    private volatile AbortTracker runningExecution;

    public LocalExecutionSession(final String id, final String connectionId, final String userId,
                                 final Map<String, Object> preferenceOverrides) {
        this.id = id;
        this.connectionId = connectionId;
        this.userId = userId;
        // Map.copyOf makes an unmodifiable snapshot, so later changes to the caller's map are not
        // seen; null keys or values make it throw NullPointerException.
        this.preferenceOverrides = Map.copyOf(preferenceOverrides);
    }

    public static String addSessionPrefix(final String sessionId, final String text) {
        // For example, addSessionPrefix("s1", "done") returns "[session s1] done".
        return "[session " + sessionId + "] " + text;
    }

    @FunctionalInterface
    public interface DataProviderOpener {
        DataProvider open() throws SQLException;
    }

    /** The session's open connection, opened with the opener the first time or after it was closed. */
    public synchronized DataProvider dataProvider(final DataProviderOpener opener) throws SQLException {
        // The lock stops two concurrent callers from both opening a connection. If open() throws,
        // the list stays empty and the next call tries again.
        if (dataProviders.isEmpty()) {
            dataProviders.add(opener.open());
        }
        return dataProviders.get(0);
    }

    public synchronized void closeDataProviders() {
        dataProviders.forEach(DataProvider::close);
        // Clearing after closing lets the next dataProvider call open afresh instead of returning
        // a closed provider.
        dataProviders.clear();
    }

    /** Starts tracking a new run; a run started earlier can no longer be aborted through the session. */
    public AbortTracker startExecution() {
        final AbortTracker tracker = new AbortTracker();
        // The previous tracker is replaced but not aborted.
        runningExecution = tracker;
        return tracker;
    }

    /** Aborts the run in progress; does nothing when none is. */
    public void abortExecution() {
        // Reading the volatile once means the null check and abort() act on the same tracker, even
        // if startExecution replaces it meanwhile.
        final AbortTracker tracker = runningExecution;
        if (tracker != null) {
            tracker.abort();
        }
    }
}
