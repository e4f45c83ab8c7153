/*
 * Registers one scheduled job definition for syncing the user directory. Its enabled check,
 * parameter validation and parameter supply each query the application service again at call time.
 * None of them read the data map they are given. Only an existing and enabled directory counts:
 * the enabled check then answers false, while validation and parameter supply throw the
 * no-directory exception. The descriptor id ties the schedule to the executable sync job's
 * descriptor.
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptorId;
import com.quabevel.pro.scheduler.api.ScheduledJobDefinition;
import com.quabevel.pro.scheduler.api.SchedulerContribution;
import com.quabevel.team.user.api.UserDirectoryApplicationService;
import com.quabevel.team.user.api.UserDirectoryRepresentation;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncUserDirectorySchedulerContribution implements SchedulerContribution {
    private static final Logger log = LoggerFactory.getLogger(SyncUserDirectorySchedulerContribution.class);

    public static final String SYNC_USER_DIRECTORY_DEFINITION_ID = "SYNC-USER-DIRECTORY";
    public static final String SYNC_USER_DIRECTORY_JOB_NAME = "sync-user-directory";
    public static final String SYNC_USER_DIRECTORY_JOB_GROUP = "service-job";

    private final UserDirectoryApplicationService service;

    @Inject
    public SyncUserDirectorySchedulerContribution(UserDirectoryApplicationService userDirectoryRepository) {
        this.service = userDirectoryRepository;
    }

    /**
     * Builds a fresh definition instance on every call and returns it in an immutable
     * single-element list.
     */
    @Override
    public Collection<ScheduledJobDefinition> jobDefinitions() {
        return List.of(new SyncLdapScheduledJobDefinition());
    }

    /**
     * A non-static inner class, so it reads the enclosing contribution's service field.
     */
    private class SyncLdapScheduledJobDefinition implements ScheduledJobDefinition {
        @Override
        public String definitionId() {
            return SYNC_USER_DIRECTORY_DEFINITION_ID;
        }

        @SuppressWarnings("PMD.UnusedFormalParameter")
        @Override
        public boolean isEnabled(Map<String, ?> data) {
            // An absent directory maps to false, so the scheduler does not see a missing directory
            // as an error here.
            return service.getUserDirectory()
                .map(UserDirectoryRepresentation::isEnabled)
                .orElse(false);
        }

        @Override
        public JobDescriptorId descriptorId() {
            return SyncUserDirectoryExecutableJob.SYNC_DESCRIPTOR_ID;
        }

        @SuppressWarnings("PMD.UnusedFormalParameter")
        @Override
        public void validateParameters(final Map<String, ?> data) {
            // An absent directory and a disabled one both fall into the same empty case and raise
            // the same exception.
            if (service.getUserDirectory()
                .filter(UserDirectoryRepresentation::isEnabled)
                .isEmpty()) {
                throw SyncUserDirectoryException.noUserDirectory();
            }
        }

        @SuppressWarnings("PMD.UnusedFormalParameter")
        @Override
        public ExecutableJobParameters provideParameters(Map<String, ?> data) {
            // The enabled directory's representation is wrapped as the job parameters, so the job
            // receives the directory state as it was when parameters were requested.
            return service.getUserDirectory()
                .filter(UserDirectoryRepresentation::isEnabled)
                .map(SyncUserDirectoryJobParameters::new)
                .orElseThrow(SyncUserDirectoryException::noUserDirectory);
        }
    }
}
