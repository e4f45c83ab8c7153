/*
 * Describes the sync job to the job framework. It supplies the shared descriptor id, the classes
 * for details and results, and factories that build a new executable job and a fresh context from
 * the parameters. The injected services go unchanged into each executable job, and stored
 * instances are capped through a fixed-limit rolling policy.
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.ExecutableJob;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.job.api.JobDescriptorId;
import com.quabevel.pro.job.api.JobInstanceRollingPolicy;
import com.quabevel.pro.job.api.JobResultModel;
import com.quabevel.team.user.core.application.directory.UserDirectoryMapper;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;

import jakarta.inject.Inject;

import java.util.Optional;

public class SyncUserDirectoryJobDescriptor implements JobDescriptor<SyncUserDirectoryJobParameters> {

    /**
     * The value handed to JobInstanceRollingPolicy.FixedLimit in rollingPolicy.
     */
    public static final int LIMIT = 100;

    private final UserDirectoryService userDirectoryService;
    private final UserDirectoryMapper userDirectoryMapper;
    private final UserDirectorySyncService syncService;


    @Inject
    public SyncUserDirectoryJobDescriptor(
        UserDirectoryService userDirectoryService,
        UserDirectoryMapper userDirectoryMapper,
        UserDirectorySyncService syncService
    ) {
        this.userDirectoryService = userDirectoryService;
        this.userDirectoryMapper = userDirectoryMapper;
        this.syncService = syncService;
    }


    @Override
    public JobDescriptorId getId() {
        return SyncUserDirectoryExecutableJob.SYNC_DESCRIPTOR_ID;
    }

    @Override
    public Class<SyncUserDirectoryJobDetailsModel> getJobDetailsModelClass() {
        return SyncUserDirectoryJobDetailsModel.class;
    }

    @Override
    public Class<? extends JobResultModel> getJobResultModelClass() {
        return SyncUserDirectoryJobResultModel.class;
    }

    @Override
    public ExecutableJob createExecutableJob(SyncUserDirectoryJobParameters parameters) {
        return new SyncUserDirectoryExecutableJob(
            userDirectoryService, parameters.getUserDirectory(), userDirectoryMapper, syncService
        );
    }

    @Override
    public ExecutableJob.ExecutionContext createExecutableJobContext(SyncUserDirectoryJobParameters parameters) {
        // The parameters are not used here, and every call returns a new context with an empty
        // report builder.
        return SyncUserDirectoryExecutionContext.create();
    }

    @Override
    public Optional<JobInstanceRollingPolicy> rollingPolicy() {
        return Optional.of(new JobInstanceRollingPolicy.FixedLimit(LIMIT));
    }
}
