/*
 * Keeps save-dataset sessions in memory and feeds them streamed row chunks, for callers with the
 * ADMIN or USER role. startSession creates a SaveDatasetSession under a generated id and stores it
 * in a concurrent map. saveRows looks the session up, passes it each chunk, and removes it after
 * the last chunk or on any failure. A call marked last publishes a SaveDatasetPerformedEvent with
 * the user, connection, table and outcome, whether or not consumption succeeded.
 */
package com.quabevel.pro.savedataset.core.application;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.job.api.JobExecutionService;
import com.quabevel.pro.savedataset.api.SaveDatasetApplicationService;
import com.quabevel.pro.savedataset.api.SaveDatasetExecutor;
import com.quabevel.pro.savedataset.api.StartSessionRepresentation;
import com.quabevel.pro.savedataset.core.Messages;
import com.quabevel.pro.savedataset.core.model.event.SaveDatasetPerformedEvent;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link SaveDatasetApplicationService}.
 */
public class SaveDatasetApplicationServiceImpl implements SaveDatasetApplicationService {

    private final JobExecutionService jobExecutionService;
    private final IdGenerator idGenerator;
    private final UserClientService userClientService;
    private final ExecutorService saveDatasetExecutor;
    private final EventPublisher eventPublisher;
    /**
     * Open sessions by id; ConcurrentHashMap lets startSession and saveRows use the map from
     * different threads without extra locking. Entries are removed only in saveRows, so a session
     * that never gets a last chunk or an error stays here.
     */
    private final Map<String, SaveDatasetSession> sessions = new ConcurrentHashMap<>();

    @Inject
    public SaveDatasetApplicationServiceImpl(final JobExecutionService jobExecutionService,
                                             final IdGenerator idGenerator,
                                             final UserClientService userClientService,
                                             @SaveDatasetExecutor ExecutorService saveDatasetExecutor,
                                             final EventPublisher eventPublisher) {
        this.jobExecutionService = jobExecutionService;
        this.idGenerator = idGenerator;
        this.userClientService = userClientService;
        this.saveDatasetExecutor = saveDatasetExecutor;
        this.eventPublisher = eventPublisher;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    public String startSession(StartSessionRepresentation params) {
        String id = idGenerator.generate();
        SaveDatasetSession session = SaveDatasetSession.start(id,
                                                              saveDatasetExecutor,
                                                              jobExecutionService,
                                                              userClientService,
                                                              params);
        // The session is registered only after start returns, so if SaveDatasetSession.start
        // throws, no entry is left behind.
        sessions.put(id, session);
        return id;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    public void saveRows(final String sessionId, @Nonnull final InputStream inputStream, final boolean isLast) {
        // Stays false unless the last chunk is consumed without an exception; this value is
        // reported in the published event.
        boolean operationSuccess = false;
        // Unknown or already finished session ids fail here, before the try block, so no event is
        // published for them.
        SaveDatasetSession session = Optional.ofNullable(sessions.get(sessionId))
                                            .orElseThrow(() -> new QuabevelRuntimeException(Messages.getSessionNotFound(
                                                    sessionId)));
        try {
            session.consumeRows(inputStream, isLast);
            if (isLast) {
                sessions.remove(sessionId);
                operationSuccess = true;
            }
        } catch (Exception e) {
            // Any failure ends the session, even on a non-last chunk, so later calls with this id
            // hit the not-found error; the exception is rethrown unchanged.
            sessions.remove(sessionId);
            throw e; //NOSONAR
        } finally {
            // The event goes out only for the final chunk, on success or failure; a failed
            // non-last chunk removes the session without publishing.
            if (isLast) {
                eventPublisher.publish(new SaveDatasetPerformedEvent(userClientService.existingCurrentUserId(),
                                                                     session.getConnectionId(),
                                                                     session.getTableName(),
                                                                     operationSuccess));
            }
        }
    }
}
