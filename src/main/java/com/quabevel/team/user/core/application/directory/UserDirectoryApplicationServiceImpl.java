/*
 * Application service for the single user directory configuration: storing trust store files,
 * reading and saving settings, testing connections with a preview, and starting or inspecting
 * synchronisation. Saving and testing share one pipeline: normalize the representation, validate
 * it, then map it to the domain model. Saving also keeps the stored id, removes a trust store file
 * the new settings no longer reference, and reschedules synchronisation when the sync settings
 * change or the configuration is new. Sync state is read back from the job monitor.
 */
package com.quabevel.team.user.core.application.directory;

import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.job.api.JobInstanceRepresentation;
import com.quabevel.pro.job.api.JobMonitorService;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.Validations;
import com.quabevel.team.user.api.ConnectionStatus;
import com.quabevel.team.user.api.LastSyncRepresentation;
import com.quabevel.team.user.api.ServerSettingsRepresentation;
import com.quabevel.team.user.api.TestConnectionRepresentation;
import com.quabevel.team.user.api.UserDirectoryApplicationService;
import com.quabevel.team.user.api.UserDirectoryRepresentation;
import com.quabevel.team.user.api.sync.SyncReport;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.application.directory.sync.SyncUserDirectoryScheduler;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryExecutableJob;
import com.quabevel.team.user.core.domain.model.directory.Encryption;
import com.quabevel.team.user.core.domain.model.directory.TlsOptions;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryRepository;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;

import jakarta.inject.Inject;
import jakarta.validation.Validator;

import java.io.InputStream;
import java.time.Duration;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserDirectoryApplicationServiceImpl implements UserDirectoryApplicationService {

    /**
     * Length cap for connection-test messages; longer text is cut and "..." appended.
     */
    private static final int TEST_DETAILS_MAX_LENGTH = 200;

    private final UserDirectoryService userDirectoryService;
    private final UserDirectoryRepository userDirectoryRepository;
    private final UserDirectoryMapper userDirectoryMapper;
    private final Validator validator;
    private final SyncUserDirectoryScheduler syncUserDirectoryScheduler;
    private final UserDirectorySyncService userDirectorySyncService;
    private final JobMonitorService jobMonitorService;

    private final IdGenerator idGenerator;

    private final FileService fileService;

    @Inject
    public UserDirectoryApplicationServiceImpl(
            UserDirectoryService userDirectoryService,
            UserDirectoryRepository userDirectoryRepository,
            UserDirectoryMapper userDirectoryMapper,
            Validator validator,
            SyncUserDirectoryScheduler syncUserDirectoryScheduler,
            final UserDirectorySyncService userDirectorySyncService,
            JobMonitorService jobMonitorService,
            IdGenerator idGenerator,
            FileService fileService) {

        this.userDirectoryService = userDirectoryService;
        this.userDirectoryRepository = userDirectoryRepository;
        this.userDirectoryMapper = userDirectoryMapper;
        this.validator = validator;
        this.syncUserDirectoryScheduler = syncUserDirectoryScheduler;
        this.userDirectorySyncService = userDirectorySyncService;
        this.jobMonitorService = jobMonitorService;
        this.idGenerator = idGenerator;
        this.fileService = fileService;
    }

    @Override
    public String uploadTrustedStore(final String fileName, final InputStream inputStream) {
        // Trust store uploads are filed under a fixed category and identified afterwards only by
        // the returned file id.
        return fileService.saveFileContent("user-directory-trust-store", fileName, inputStream)
                .getId();
    }

    @Override
    public Optional<String> trustedStoreName(final String id) {
        return fileService.enforceFileAndGetName(id);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public Optional<UserDirectoryRepresentation> getUserDirectory() {
        return userDirectoryRepository.getUserDirectory().map(userDirectoryMapper::toRepresentation);
    }

    /**
     * Only the stored directory whose id matches is changed; an unknown id leaves storage alone
     * and just returns the current directory.
     */
    @Override
    public Optional<UserDirectoryRepresentation> enable(String id, boolean enabled) {
        userDirectoryRepository.getUserDirectory()
                .filter(ud -> Objects.equals(ud.getId(), id))
                .ifPresent(userDirectory -> {
                    userDirectory.setEnabled(enabled);
                    userDirectoryRepository.saveUserDirectory(userDirectory);
                });
        return getUserDirectory();
    }
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public UserDirectoryRepresentation saveUserDirectory(
            UserDirectoryRepresentation userDirectoryRepresentation) {

        // Normalization must come before validation, so fields it clears are not checked.
        normalize(userDirectoryRepresentation);

        Validations.checkConstraints(validator.validate(userDirectoryRepresentation));

        Optional<UserDirectory> existingUserDirectory =
                userDirectoryRepository.getUserDirectory();
        // There is at most one directory: an existing one keeps its id, so saving replaces it
        // rather than adding a second.
        userDirectoryRepresentation.setId(
                existingUserDirectory
                        .map(UserDirectory::getId)
                        .orElseGet(idGenerator::generate));

        UserDirectory userDirectoryToSave =
                userDirectoryMapper.fromRepresentation(userDirectoryRepresentation);
        userDirectoryRepository.saveUserDirectory(userDirectoryToSave);

        // This runs after the new directory is saved, so an old trust store file is only removed
        // once nothing stored still references it.
        existingUserDirectory.ifPresent(existing -> deleteTrustStoreIfNeeded(existing, userDirectoryToSave));

        // A first save always schedules; later saves schedule again only when the sync settings
        // differ.
        if (existingUserDirectory.isEmpty()
                || mustReschedule(
                        existingUserDirectory.get(),
                        userDirectoryToSave)) {
            // The sync interval counts minutes; a value of 30 becomes a 30-minute duration, passed
            // as both scheduler arguments.
            Duration interval = Duration.ofMinutes(
                    userDirectoryToSave.getSettings().getSync().getInterval().intValue());
            syncUserDirectoryScheduler.schedule(interval, interval);
        }
        return userDirectoryRepresentation;
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public Optional<LastSyncRepresentation> getLastSync() {
        // Takes the sync job with the latest creation time; a job still in progress reports no end
        // time, and no jobs give an empty result.
        return jobMonitorService.jobsOfDescriptorId(SyncUserDirectoryExecutableJob.SYNC_DESCRIPTOR_ID).stream()
                .max(Comparator.comparing(JobInstanceRepresentation::getCreatedOn))
                .map(job -> new LastSyncRepresentation(
                        job.getCreatedOn(), job.getState().isProgress ? null : job.getUpdatedOn()));
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public void syncNow() {
        syncUserDirectoryScheduler.syncNow();
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public TestConnectionRepresentation testConnection(
            final UserDirectoryRepresentation userDirectoryRepresentation) {

        normalize(userDirectoryRepresentation);

        Validations.checkConstraints(validator.validate(userDirectoryRepresentation));

        UserDirectory userDirectory =
                userDirectoryMapper.fromRepresentation(userDirectoryRepresentation);

        // Details are trimmed before the status is returned in either the failed or the preview
        // branch.
        ConnectionStatus status = userDirectoryService.testConnection(userDirectory);
        status.setDetails(trimMessage(status.getDetails()));

        if (status.isFail()) {
            return TestConnectionRepresentation.noPreview(status);
        }

        // The extraction result is handled in functional style: success becomes a preview, and any
        // failure is recovered into a failed status, so this method returns a representation
        // rather than propagating the error.
        return userDirectorySyncService
                .extractDataFromUserDirectory(userDirectory, SyncReport.builder(), new SyncAbortChecker())
                .map(data -> successfulPreview(status, data))
                .recover(UserDirectoryApplicationServiceImpl::failedPreview)
                .get();
    }

    private void deleteTrustStoreIfNeeded(
            @Nonnull UserDirectory currentUserDirectory,
            @Nonnull UserDirectory newUserDirectory) {

        Optional<String> currentFileId = getTrustStoreFileId(currentUserDirectory);
        Optional<String> newFileId = getTrustStoreFileId(newUserDirectory);
        // Comparing Optionals covers every case: a removed file, a replaced file, or a newly added
        // file. Only an existing old file is deleted.
        if (!currentFileId.equals(newFileId)) {
            currentFileId.filter(fileService::exists).ifPresent(fileService::deleteFile);
        }
    }

    private static void normalize(UserDirectoryRepresentation userDirectoryRepresentation) {
        ServerSettingsRepresentation serverSettings = userDirectoryRepresentation.getServerSettings();
        // Plain encryption forces certificate checks off, which then clears the TLS options below;
        // the order of these two checks matters.
        if (Encryption.valueOf(serverSettings.getEncryption()) == Encryption.PLAIN) {
            serverSettings.setVerifyCertificates(false);
        }
        if (!serverSettings.isVerifyCertificates()) {
            serverSettings.setTlsOptions(null);
        }

        // With group mapping off, group and membership schemas are dropped, so stale values are
        // neither validated nor stored.
        if (!userDirectoryRepresentation.isGroupMappingEnabled()) {
            userDirectoryRepresentation.setGroupSchema(null);
            userDirectoryRepresentation.setMembershipSchema(null);
        }
    }

    /**
     * Rescheduling depends only on the sync part of the settings, compared by equals.
     */
    private static boolean mustReschedule(
            @Nonnull UserDirectory currentUserDirectory, @Nonnull UserDirectory newUserDirectory) {
        return !Objects.equals(
                currentUserDirectory.getSettings().getSync(),
                newUserDirectory.getSettings().getSync());
    }

    /**
     * No TLS options means no trust store file, and the result is empty.
     */
    private static Optional<String> getTrustStoreFileId(UserDirectory userDirectory) {
        return Optional.ofNullable(userDirectory.getSettings().getServerSettings().getTlsOptions())
                .map(TlsOptions::getTrustStoreFileId);
    }

    private static TestConnectionRepresentation successfulPreview(
            ConnectionStatus status, ExtractDataFromDirectoryResult data) {
        return TestConnectionRepresentation.withPreview(
                status,
                new TestConnectionRepresentation.PreviewRepresentation(
                        data.getUsers(),
                        data.getGroups()));
    }

    /**
     * The failure replaces the connection status with a failed one whose message carries the
     * exception text, trimmed to the cap.
     */
    private static TestConnectionRepresentation failedPreview(Throwable t) {
        ConnectionStatus failed = ConnectionStatus.fail();
        failed.setDetails(
                trimMessage(String.format("Failed to fetch preview data from the LDAP Configuration: %s", t.getMessage())));
        return TestConnectionRepresentation.noPreview(failed);
    }

    /**
     * Null passes through unchanged. A 250-character message becomes its first 200 characters plus
     * "..." (203 in all), while exactly 200 characters stays as it is.
     */
    @Nullable
    private static String trimMessage(String details) {
        if (details != null) {
            return details.length() > TEST_DETAILS_MAX_LENGTH
                    ? details.substring(0, TEST_DETAILS_MAX_LENGTH) + "..."
                    : details;
        }
        return details;
    }
}
