/*
 * One sync run for one user directory, built by the job descriptor from a directory
 * representation. The constructor maps the representation to a domain UserDirectory and creates
 * three stages around it: a connection test for preprocessing, then extraction and saving for
 * execution. The extract and save stages share a single SyncAbortChecker, so an abort set through
 * onAbort reaches whichever of the two is running.
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.ExecutableJob;
import com.quabevel.pro.job.api.JobDescriptorId;
import com.quabevel.pro.job.api.JobDetailsModel;
import com.quabevel.pro.job.api.JobKind;
import com.quabevel.team.user.api.UserDirectoryRepresentation;
import com.quabevel.team.user.core.application.directory.UserDirectoryMapper;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.application.directory.sync.job.stages.ExtractDataFromUserDirectoryStage;
import com.quabevel.team.user.core.application.directory.sync.job.stages.SaveExtractedDataStage;
import com.quabevel.team.user.core.application.directory.sync.job.stages.TestUserDirectoryConnectionStage;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;

import java.util.List;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncUserDirectoryExecutableJob implements ExecutableJob {

    /**
     * Shared with the descriptor's getId, and matching the job id string used by the scheduler.
     */
    public static final JobDescriptorId SYNC_DESCRIPTOR_ID = new JobDescriptorId("SYNC-USER-DIRECTORY");

    private final SyncUserDirectoryJobDetailsModel details;
    private final TestUserDirectoryConnectionStage testUserDirectoryConnectionStage;
    private final ExtractDataFromUserDirectoryStage extractDataFromUserDirectoryStage;
    private final SaveExtractedDataStage saveExtractedDataStage;
    private final SyncAbortChecker abortChecker;


    public SyncUserDirectoryExecutableJob(
        UserDirectoryService userDirectoryService,
        UserDirectoryRepresentation userDirectoryRepresentation,
        UserDirectoryMapper userDirectoryMapper,
        UserDirectorySyncService syncService
    ) {
        // The details record only the directory id, not the whole representation.
        details = new SyncUserDirectoryJobDetailsModel(userDirectoryRepresentation.getId());

        UserDirectory userDirectory = userDirectoryMapper.fromRepresentation(userDirectoryRepresentation);

        // Created before the stages because each stage keeps this instance, and a later
        // replacement would not reach them.
        abortChecker = new SyncAbortChecker();
        // The connection test gets no abort checker, so it cannot be stopped through onAbort.
        testUserDirectoryConnectionStage = new TestUserDirectoryConnectionStage(userDirectory, userDirectoryService);
        extractDataFromUserDirectoryStage = new ExtractDataFromUserDirectoryStage(
            userDirectory, syncService, abortChecker);
        saveExtractedDataStage = new SaveExtractedDataStage(userDirectory, syncService, abortChecker);
    }


    @Nonnull
    @Override
    public JobDescriptorId descriptorId() {
        return SYNC_DESCRIPTOR_ID;
    }

    @Nonnull
    @Override
    public JobDetailsModel details() {
        return details;
    }

    @Nonnull
    @Override
    public JobKind kind() {
        return JobKind.SERVICE;
    }

    @Override
    public boolean shouldBeLogged() {
        // Returns false for every run of this job.
        return false;
    }

    @Nonnull
    @Override
    public List<Stage> preprocess() {
        // Only the connection test runs before execution.
        return List.of(testUserDirectoryConnectionStage);
    }

    @Nonnull
    @Override
    public List<Stage> execution() {
        // Extraction must come before saving, because saving consumes the
        // ExtractDataFromDirectoryResult that extraction produces.
        return List.of(extractDataFromUserDirectoryStage, saveExtractedDataStage);
    }

    @Override
    public void onAbort(@Nonnull ExecutionContext context) {
        // Only sets the flag. A stage stops when it next calls checkAborted, which throws
        // QuabevelAbortedException, not at the moment of the call.
        abortChecker.setAborted(true);
    }
}
