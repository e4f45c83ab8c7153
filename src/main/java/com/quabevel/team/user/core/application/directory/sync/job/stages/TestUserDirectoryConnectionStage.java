/*
 * Connection-check stage of the sync job. It asks the directory service to test the connection and
 * throws the connection-failed exception, carrying the status details, when the test fails. On
 * success it returns the incoming context unchanged. Unlike the other stages it takes no abort
 * checker and adds nothing to the context.
 */
package com.quabevel.team.user.core.application.directory.sync.job.stages;

import com.quabevel.pro.job.api.ExecutableJob.ExecutionContext;
import com.quabevel.pro.job.api.ExecutableJob.Stage;
import com.quabevel.team.user.api.ConnectionStatus;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryException;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TestUserDirectoryConnectionStage implements Stage {
    private final UserDirectory userDirectory;
    private final UserDirectoryService userDirectoryService;

    @Nonnull
    @Override
    public String description() {
        return "Test connection to configured LDAP Configuration";
    }

    @Nonnull
    @Override
    public ExecutionContext execute(@Nonnull final ExecutionContext context) {
        ConnectionStatus connectionStatus = userDirectoryService.testConnection(userDirectory);
        if (connectionStatus.isFail()) {
            throw SyncUserDirectoryException.connectionToUserDirectoryFailed(connectionStatus.getDetails());
        }
        return context;
    }
}
