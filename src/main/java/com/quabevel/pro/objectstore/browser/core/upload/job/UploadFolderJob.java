/*
 * Job that stores every file of an uploaded folder, reading them one at a time from the request.
 * It is built through its Descriptor and runs one execution stage. The stage maps the connection
 * once, then pulls files from the iterator and uploads each one. onAbort, called separately, sets
 * a flag that the loop checks.
 */
package com.quabevel.pro.objectstore.browser.core.upload.job;

import static com.quabevel.pro.common.utils.FlatFileSystemUtil.getRelativePath;
import static com.quabevel.pro.externalfs.api.Context.createContext;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.externalfs.api.Compression;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.job.api.ExecutableJob;
import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.job.api.JobDescriptorId;
import com.quabevel.pro.job.api.JobDetailsModel;
import com.quabevel.pro.job.api.JobKind;
import com.quabevel.pro.job.api.JobResultModel;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadFolderRequestRepresentation.FileToUpload;
import com.quabevel.pro.objectstore.browser.core.ConnectionClientService;
import com.quabevel.pro.objectstore.browser.core.ObjectStoreBrowserMapper;

import jakarta.inject.Inject;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stores the files of an uploaded folder one by one, under the folder path at their relative
 * names. An abort stops before the next file.
 */
public class UploadFolderJob implements ExecutableJob {

    public static final JobDescriptorId UPLOAD_FOLDER_DESCRIPTOR_ID = new JobDescriptorId("OBJECT-STORE-UPLOAD-FOLDER");

    private final Parameters parameters;
    private final Stage upload;
    /**
     * Volatile because onAbort may set it from a thread other than the one running the upload
     * loop.
     */
    private volatile boolean aborted;

    UploadFolderJob(Parameters parameters, ExternalFileSystemManager fileSystemManager,
                    ConnectionClientService connectionClientService, ObjectStoreBrowserMapper mapper) {
        this.parameters = parameters;
        this.upload = new Stage() {
            @Nonnull
            @Override
            public String description() {
                return "Upload folder files";
            }

            @Nonnull
            @Override
            public ExecutionContext execute(@Nonnull ExecutionContext context) {
                // The connection is resolved and mapped once, before the loop, and the same
                // options are reused for every file. An unknown connection fails the stage before
                // any file is read.
                var options = mapper.map(connectionClientService.getExistingById(parameters.connectionId()));
                // Calling hasNext on the request-backed iterator may read further multipart parts.
                while (parameters.files().hasNext()) {
                    // Checked before each file is taken. A file already being uploaded finishes,
                    // and the exception fails the stage with the remaining files not stored.
                    if (aborted) {
                        throw new QuabevelAbortedException("Folder upload has been aborted");
                    }
                    FileToUpload file = parameters.files().next();
                    // Each key is built by getRelativePath from the folder path and the file's
                    // relative name. Each file gets its own context carrying the connection id.
                    fileSystemManager.upload(parameters.rootDirectory(), getRelativePath(parameters.path(), file.name()),
                            file.content(), options, Compression.NONE, createContext(parameters.connectionId()));
                }
                return context;
            }
        };
    }

    /**
     * The iterator is single-pass: running the stage again would find it exhausted and store
     * nothing.
     */
    public record Parameters(String connectionId, String rootDirectory, String path, Iterator<FileToUpload> files)
            implements ExecutableJobParameters {
    }

    /**
     * Describes the job without its files.
     */
    public record Details(String connectionId, String rootDirectory, String path) implements JobDetailsModel {
    }

    public record Result() implements JobResultModel {
    }

    @Nonnull
    @Override
    public JobDescriptorId descriptorId() {
        return UPLOAD_FOLDER_DESCRIPTOR_ID;
    }

    @Nonnull
    @Override
    public JobDetailsModel details() {
        return new Details(parameters.connectionId(), parameters.rootDirectory(), parameters.path());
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
        return List.of(upload);
    }

    @Override
    public void onAbort(@Nonnull ExecutionContext context) {
        // Only sets the flag; the loop reacts before its next file.
        aborted = true;
    }

    public static class Descriptor implements JobDescriptor<Parameters> {

        private final ExternalFileSystemManager fileSystemManager;
        private final ConnectionClientService connectionClientService;
        private final ObjectStoreBrowserMapper mapper;

        @Inject
        public Descriptor(ExternalFileSystemManager fileSystemManager, ConnectionClientService connectionClientService,
                          ObjectStoreBrowserMapper mapper) {
            this.fileSystemManager = fileSystemManager;
            this.connectionClientService = connectionClientService;
            this.mapper = mapper;
        }

        @Override
        public JobDescriptorId getId() {
            return UPLOAD_FOLDER_DESCRIPTOR_ID;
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
            return new UploadFolderJob(parameters, fileSystemManager, connectionClientService, mapper);
        }

        @Override
        public ExecutionContext createExecutableJobContext(Parameters parameters) {
            return new ExecutionContext() {
            };
        }
    }
}
