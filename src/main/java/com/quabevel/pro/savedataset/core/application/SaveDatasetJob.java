/*
 * Job that writes one save session's rows into a table. The Descriptor holds the injected services
 * and builds one job per Parameters. The job's single execution stage opens a platform instance
 * for the session's connection and hands the blocking row iterator to the platform's data insert.
 * The stage runs for as long as that iterator waits for chunks, so the job ends only after the
 * last chunk is consumed or its thread is interrupted. There is no preprocessing, no result data
 * and no job log.
 */
package com.quabevel.pro.savedataset.core.application;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.job.api.ExecutableJob;
import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.job.api.JobDescriptorId;
import com.quabevel.pro.job.api.JobDetailsModel;
import com.quabevel.pro.job.api.JobKind;
import com.quabevel.pro.job.api.JobResultModel;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertParams;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.savedataset.api.StartSessionRepresentation;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/** Writes a save session's rows into its table through the platform's data import. */
public class SaveDatasetJob implements ExecutableJob {

    /**
     * Shared by the job and its Descriptor, and used by the session to start the job through the
     * job execution service.
     */
    public static final JobDescriptorId DESCRIPTOR_ID = new JobDescriptorId("SAVE-DATASET");

    private final Parameters parameters;
    private final Stage save;

    SaveDatasetJob(Parameters parameters, DatabaseConnectionInfoApplicationService connections,
                   PlatformRegistry platformRegistry, IdGenerator idGenerator, UserClientService users) {
        this.parameters = parameters;
        // The stage is built once per job, but the connection is looked up and the platform
        // instance created only when the stage runs. That happens on the job's thread, so
        // users.existingCurrentUserId() returns the user the job runs as.
        this.save = new Stage() {
            @Nonnull
            @Override
            public String description() {
                return "Save dataset to " + parameters.table().tableName();
            }

            @Nonnull
            @Override
            public ExecutionContext execute(@Nonnull ExecutionContext context) {
                StartSessionRepresentation table = parameters.table();
                DatabaseConnectionInfoRepresentation connection = connections.getExistingById(table.connectionId());
                // The instance is created for the connection's id and the current user, from the
                // stored connection's name, driver, properties, advanced properties and script.
                var instance = (PlatformInstance) platformRegistry.getExistingById(connection.getPlatform())
                        .createPlatformInstance(connection.getId(), users.existingCurrentUserId(),
                                new BaseConnectionParameters(connection.getName(), connection.getDriverId(),
                                        connection.getConnectionProperties(),
                                        connection.getAdvancedConnectionProperties(), connection.getScript()));
                // insert blocks while it pulls rows from parameters.rows(). Null overrides become
                // an empty map, and the existing-table action is passed through as given, null
                // included.
                instance.createDataInsert(idGenerator, null).insert(new DataInsertParams(table.tableName(),
                        Objects.requireNonNullElse(table.connectionOverrides(), Map.of()), table.columns(), false,
                        table.existingTableAction(), null, null, Map.of()), parameters.rows());
                // The context is returned unchanged; the stage keeps no state in it.
                return context;
            }
        };
    }

    /**
     * rows is the session's blocking iterator: one list of column texts per row, in the order of
     * table.columns().
     */
    public record Parameters(String sessionId, StartSessionRepresentation table, Iterator<List<String>> rows)
            implements ExecutableJobParameters {
    }

    /**
     * Names the session and the target table in the job's details.
     */
    public record Details(String sessionId, String connectionId, String tableName) implements JobDetailsModel {
    }

    public record Result() implements JobResultModel {
    }

    @Nonnull
    @Override
    public JobDescriptorId descriptorId() {
        return DESCRIPTOR_ID;
    }

    @Nonnull
    @Override
    public JobDetailsModel details() {
        return new Details(parameters.sessionId(), parameters.table().connectionId(), parameters.table().tableName());
    }

    @Nonnull
    @Override
    public JobKind kind() {
        return JobKind.SERVICE;
    }

    @Override
    public boolean shouldBeLogged() {
        return false;
    }

    @Nonnull
    @Override
    public List<Stage> preprocess() {
        return List.of();
    }

    @Nonnull
    @Override
    public List<Stage> execution() {
        return List.of(save);
    }

    @Override
    public void onAbort(@Nonnull ExecutionContext context) {
        // the session stops the job by interrupting its thread while it waits for rows
    }

    /**
     * Registered in the job descriptor set. It maps SAVE-DATASET to the Details and Result classes
     * and passes its injected services into every job it creates.
     */
    public static class Descriptor implements JobDescriptor<Parameters> {

        private final DatabaseConnectionInfoApplicationService connections;
        private final PlatformRegistry platformRegistry;
        private final IdGenerator idGenerator;
        private final UserClientService users;

        @Inject
        public Descriptor(DatabaseConnectionInfoApplicationService connections, PlatformRegistry platformRegistry,
                          IdGenerator idGenerator, UserClientService users) {
            this.connections = connections;
            this.platformRegistry = platformRegistry;
            this.idGenerator = idGenerator;
            this.users = users;
        }

        @Override
        public JobDescriptorId getId() {
            return DESCRIPTOR_ID;
        }

        @Override
        public Class<? extends JobDetailsModel> getJobDetailsModelClass() {
            return Details.class;
        }

        @Override
        public Class<? extends JobResultModel> getJobResultModelClass() {
            return Result.class;
        }

        @Override
        public ExecutableJob createExecutableJob(Parameters parameters) {
            return new SaveDatasetJob(parameters, connections, platformRegistry, idGenerator, users);
        }

        /**
         * The context is empty; the save stage needs nothing from it.
         */
        @Override
        public ExecutionContext createExecutableJobContext(Parameters parameters) {
            return new ExecutionContext() {
            };
        }
    }
}
