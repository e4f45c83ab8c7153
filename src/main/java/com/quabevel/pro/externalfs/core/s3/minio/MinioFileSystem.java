/*
 * Describes a MinIO connection to the generic S3-compatible file system it extends: it supplies
 * the MinIO type, icons and connection properties, and everything else comes from the superclass.
 * The connection editor's JSON definition is read once into DEFINITION. From that definition, each
 * instance builds its info once at construction: the raw connection_properties JSON plus the set
 * of property ids found by the interface's parsing helpers. Options coming from a request are
 * turned into MinioProperties through the two createProperties overloads.
 */
package com.quabevel.pro.externalfs.core.s3.minio;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.representations.IconSet;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemBrowsingCapabilities;
import com.quabevel.pro.externalfs.core.capabilities.ExternalFileSystemPlatformCapabilities;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemInfo;
import com.quabevel.pro.externalfs.core.s3.AbstractS3CompatibleFileSystem;
import com.quabevel.pro.externalfs.core.s3.AbstractS3CompatibleProperties;
import com.quabevel.pro.externalfs.core.s3.S3ClientFactory;
import com.quabevel.pro.externalfs.view.connection.editor.minio.MinioConnectionEditorView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MinioFileSystem extends AbstractS3CompatibleFileSystem<MinioProperties>
{

    /**
     * Static, so the editor view is built only once per class load, and every instance parses the
     * same JSON text.
     */
    private static final String DEFINITION = new MinioConnectionEditorView().getDefinition();
    private final IconSet storageIconSet = new IconSet(
            "/assets/minio/minio_bucket.svg",
            "/assets/minio/minio_bucket_error.svg"
    );
    /**
     * Built in a field initializer, so the JSON parsing in extractConnectionProperties and
     * extractPossibleProperties runs while the object is constructed. A definition that fails to
     * parse therefore makes construction itself throw.
     */
    private final ExternalFileSystemInfo info = new ExternalFileSystemInfo(
            FileSystemType.MINIO,
            new IconSet(
                    "/assets/minio/minio.svg",
                    "/assets/minio/minio_error.svg"
            ),
            DEFINITION,
            SENSITIVE_PROPERTIES,
            SECURE_PROPERTIES,
            new ExternalFileSystemPlatformCapabilities(
                new ExternalFileSystemBrowsingCapabilities(true, 100),
                extractConnectionProperties(),
                extractPossibleProperties(DEFINITION),
                "^[a-zA-Z0-9!_.*'()-]+$",
                AbstractS3CompatibleProperties.FOLDER_NAME_VALIDATION_PATTERN
                )
    );

    @Inject
    public MinioFileSystem(S3ClientFactory s3ClientFactory)
    {
        super(s3ClientFactory);
    }

    @Override
    protected FileSystemType getType()
    {
        return FileSystemType.MINIO;
    }

    @Override
    protected IconSet getStorageIconSet()
    {
        return storageIconSet;
    }

    @Override
    public ExternalFileSystemInfo info()
    {
        return info;
    }

    @Override
    public MinioProperties createProperties(@Nonnull ExternalFSOptionsRepresentation options, String bucket)
    {
        return MinioProperties.create(options.getProperties(), bucket);
    }

    @Override
    public MinioProperties createProperties(@Nonnull ExternalFSOptionsRepresentation options)
    {
        return MinioProperties.create(options.getProperties());
    }

    @Override
    public boolean canHandle(@Nullable FileSystemType type)
    {
        // getType always returns MINIO, so a null type, or any other type, yields false.
        return type == getType();
    }

    private static String extractConnectionProperties()
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            JsonNode node = mapper.readTree(DEFINITION);
            // The connection_properties node is turned back into a JSON string rather than kept as
            // a tree.
            return node.get("connection_properties").toString();
        } catch (JsonProcessingException e)
        {
            // Jackson's checked parse failure is wrapped unchecked so that this helper can be used
            // inside a field initializer.
            throw new IllegalArgumentException(e);
        }
    }
}
