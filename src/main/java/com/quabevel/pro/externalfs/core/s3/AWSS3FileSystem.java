/*
 * Supplies the AWS S3 specifics for AbstractS3CompatibleFileSystem: its type, icons, descriptive
 * info and property parsing. It also hands the injected S3ClientFactory to the base constructor.
 * The editor definition is built once, when the class loads; each instance then assembles its info
 * from it and from the base class's property sets and name patterns.
 */
package com.quabevel.pro.externalfs.core.s3;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.representations.IconSet;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemBrowsingCapabilities;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemPlatformCapabilities;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemInfo;
import com.quabevel.pro.externalfs.view.connection.editor.s3.S3ConnectionEditorView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AWSS3FileSystem extends AbstractS3CompatibleFileSystem<AWSS3Properties> {

    /**
     * Static, so it is set before any instance field initializer calls extractConnectionProperties
     * or extractPossibleProperties.
     */
    private static final String DEFINITION = new S3ConnectionEditorView().getDefinition();
    private final IconSet storageIconSet = new IconSet("/assets/s3/s3_bucket.svg", "/assets/s3/s3_bucket_error.svg");
    /**
     * If the definition is bad JSON or lacks the connection key, this initializer throws, so
     * construction fails.
     */
    private final ExternalFileSystemInfo info = new ExternalFileSystemInfo(
            FileSystemType.S3,
            new IconSet("/assets/s3/s3.svg", "/assets/s3/s3_error.svg"),
            DEFINITION,
            SENSITIVE_PROPERTIES,
            SECURE_PROPERTIES,
            new ExternalFileSystemPlatformCapabilities(
                    new ExternalFileSystemBrowsingCapabilities(true, 100),
                    extractConnectionProperties(),
                    extractPossibleProperties(DEFINITION),
                    AbstractS3CompatibleProperties.OBJECT_NAME_VALIDATION_PATTERN,
                    AbstractS3CompatibleProperties.FOLDER_NAME_VALIDATION_PATTERN));

    @Inject
    public AWSS3FileSystem(S3ClientFactory s3ClientFactory) {
        super(s3ClientFactory);
    }

    @Override
    protected FileSystemType getType() {
        return FileSystemType.S3;
    }

    @Override
    protected IconSet getStorageIconSet() {
        // Bucket icons, separate from the file system's own icon pair inside info.
        return storageIconSet;
    }

    @Override
    public ExternalFileSystemInfo info() {
        return info;
    }

    @Override
    public AWSS3Properties createProperties(@Nonnull ExternalFSOptionsRepresentation options) {
        return AWSS3Properties.create(options.getProperties());
    }

    @Override
    public AWSS3Properties createProperties(@Nonnull ExternalFSOptionsRepresentation options, String bucket) {
        return AWSS3Properties.create(options.getProperties(), bucket);
    }

    @Override
    public boolean canHandle(@Nullable FileSystemType type) {
        // A null type gives false.
        return type == getType();
    }

    private static String extractConnectionProperties() {
        try {
            // Returns the connection node re-serialized as JSON text. The definition must contain
            // CONNECTION_PROPERTY_KEY, because get returns null otherwise.
            return new ObjectMapper().readTree(DEFINITION).get(CONNECTION_PROPERTY_KEY).toString();
        } catch (JsonProcessingException e) {
            // The exception is unchecked so that this method can run inside a field initializer.
            throw new IllegalArgumentException(e);
        }
    }
}
