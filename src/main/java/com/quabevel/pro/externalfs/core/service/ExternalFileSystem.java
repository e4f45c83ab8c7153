/*
 * Declares the operations every external storage provider implements (upload, folders, move, copy,
 * delete, listing, metadata, presigned links and connection testing). Each operation is addressed
 * by a root directory and a path inside it. The default two-argument-path move first checks the
 * target through objectInfo and exists, then hands the source's object type to the abstract move.
 * The remaining defaults are JSON helpers that walk a connection definition's
 * connection_properties and filter_properties arrays. They collect every property id, flattening
 * one level of "form" groups, which is how implementations build their set of possible properties.
 */
package com.quabevel.pro.externalfs.core.service;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.ExternalFSException;
import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemManager;
import com.quabevel.pro.externalfs.api.ExternalFileSystemObjectType;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.api.ObjectNotFoundException;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemInfo;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemListObjectsResult;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObject;
import com.quabevel.pro.externalfs.core.model.ExternalFileSystemObjectMetadata;
import com.quabevel.pro.externalfs.core.model.PaginationSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ExternalFileSystem
{
    /**
     * Keys read from a connection definition's JSON by the property-extraction helpers below.
     */
    String CONNECTION_PROPERTY_ID_KEY = "id";
    String CONNECTION_PROPERTY_KEY = "connection_properties";
    String CONNECTION_FILTER_PROPERTY_KEY = "filter_properties";
    String CONNECTION_PROPERTY_TYPE_KEY = "type";
    String CONNECTION_PROPERTY_ITEMS_KEY = "items";

    String FORM_TYPE = "form";
    String DEFAULT_FLAT_FILE_SYSTEM_SEPARATOR = "/";

    boolean canHandle(@Nullable FileSystemType type);

    void upload(@Nonnull String rootDirectory, @Nonnull String path, @Nonnull InputStream content,
                @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
        throws PermissionDeniedException;

    void createFolder(@Nonnull String rootDirectory, @Nonnull String parentPath, @Nonnull String folderName,
                      @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context, boolean createParents)
        throws PermissionDeniedException;

    default void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath,
                      @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context) {

        // The source lookup sits outside the try, so an ObjectNotFoundException for a missing
        // source propagates instead of being swallowed as a missing target.
        ExternalFileSystemObjectMetadata sourceObjectInfo = objectInfo(rootDirectory, sourcePath, options, context);
        try
        {
            if (exists(rootDirectory, targetPath, options, context)) {
                throw ExternalFSException.objectAlreadyExists(sourcePath, targetPath);
            }
            // This is reached only when exists reported false. If objectInfo still resolves the
            // target and it has the same object type as the source, the move is refused; a target
            // of a different type does not block it.
            ExternalFileSystemObjectMetadata targetObjectInfo = objectInfo(rootDirectory, targetPath, options, context);
            if (sourceObjectInfo.getObjectType() == targetObjectInfo.getObjectType()) {
                throw ExternalFSException.objectAlreadyExists(sourcePath, targetPath);
            }
        }
        catch (ObjectNotFoundException ignore)
        {
            // a missing target is the expected case
        }
        // The source type found before the checks decides how the implementation performs the
        // move.
        move(rootDirectory, sourcePath, targetPath, sourceObjectInfo.getObjectType(), options, context);
    }

    void move(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetPath, @Nonnull final ExternalFileSystemObjectType objectType,
              @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context);

    ExternalFileSystemManager.ExternalFileSystemOutputStream openStream(@Nonnull String rootDirectory, @Nonnull String path,
                                                                        @Nonnull ExternalFSOptionsRepresentation options,
                                                                        @Nullable Context context)
        throws PermissionDeniedException;

    void copy(@Nonnull String rootDirectory, @Nonnull String sourcePath, @Nonnull String targetRootDirectory, @Nonnull String targetPath,
              @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
        throws PermissionDeniedException;

    void delete(@Nonnull String rootDirectory, @Nonnull String path,
                @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
        throws PermissionDeniedException;

    /**
     * Returns the list of metadata supported by the external file system.
     *
     * @return available metadata
     */
    List<Object> availableMetadata(@Nonnull ExternalFSOptionsRepresentation options);

    /**
     * Returns folder/dataset/file metadata.
     */
    Map<String, Object> metadataDetails(@Nonnull String path,
                                        @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context);

    boolean exists(@Nonnull String rootDirectory, @Nonnull String path,
                   @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
        throws PermissionDeniedException;

    ExternalFileSystemInfo info();

    // To test the connection
    ConnectionTestResultRepresentation tryConnect(
        @Nonnull ExternalFSOptionsRepresentation options,
        @Nullable Context context
    );

    // To list top level storages
    StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options,
                                              @Nullable Context context);

    default StorageInfoRepresentation listStorageInfo(@Nonnull ExternalFSOptionsRepresentation options,
            @Nullable Context context,
            @Nullable String parentId)
    {
        // Implementations without a hierarchy of storages ignore parentId, so every parent yields
        // the same top-level listing.
        return listStorageInfo(options, context);
    }

    ExternalFileSystemListObjectsResult listObjects(@Nonnull String rootDirectory,
                                                    @Nullable String path,
                                                    @Nullable PaginationSettings paginationSettings,
                                                    @Nonnull ExternalFSOptionsRepresentation options,
                                                    @Nullable Context context);

    ExternalFileSystemObjectMetadata objectInfo(@Nonnull String rootDirectory, @Nonnull String path,
                                                @Nonnull ExternalFSOptionsRepresentation options,
                                                @Nullable Context context);

    ExternalFileSystemObject download(@Nonnull String rootDirectory, @Nonnull String path,
                                      @Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
        throws PermissionDeniedException;

    String getRootDirectory(@Nonnull ExternalFSOptionsRepresentation options);

    /**
     * Generates presigned URIs for given paths.
     *
     * @param paths         list of paths to generate presigned URIs for
     * @param rootDirectory dataset or bucket in which objects are located
     * @param options       connection options
     * @return map of path -> presigned URI
     */
    Map<String, String> generatePresignedUris(@Nonnull Collection<String> paths,
                                               @Nonnull String rootDirectory,
                                               @Nonnull ExternalFSOptionsRepresentation options);

    /**
     * Called when a connection using this file system is deleted.
     * Default implementation is a no-op.
     *
     * @param connectionId the connection ID being deleted
     */
    default void onConnectionDeleted(@Nonnull String connectionId)
    {
    }

    default boolean isFolder(@Nonnull String path)
    {
        // A path is treated as a folder only by its trailing slash. For example, "a/b/" is a
        // folder and "a/b" is not; toFormattedFolder produces this form.
        return path.endsWith("/");
    }

    default Context createCompleteContext(@Nonnull ExternalFSOptionsRepresentation options, @Nullable Context context)
    {
        // Returns the given context unchanged, possibly null. Implementations can override this to
        // add to it.
        return context;
    }

    default Set<String> extractPropertiesIds(ArrayNode properties)
    {
        HashSet<String> ids = new HashSet<>();

        if (properties.isArray())
        {
            properties.forEach(property -> {
                // A "form" node contributes the ids of its items instead of an id of its own.
                // Other nodes contribute their own id, and nodes without an id are skipped. The
                // set collapses ids that repeat across nodes.
                if (isForm(property))
                {
                    List<String> formPropertyIds = getFormPropertyIds(property);
                    ids.addAll(formPropertyIds);
                } else
                {
                    getId(property).ifPresent(ids::add);
                }
            });
        }
        return ids;
    }

    default List<String> getFormPropertyIds(JsonNode formNode)
    {
        JsonNode itemsNode = formNode.get(CONNECTION_PROPERTY_ITEMS_KEY);
        // Items that are not an array yield no ids.
        return itemsNode.isArray() ?
                getArrayItemIds((ArrayNode) itemsNode) :
                List.of();
    }

    default List<String> getArrayItemIds(ArrayNode array)
    {
        ArrayList<String> ids = new ArrayList<>();
        // Only one level is flattened: a form nested inside items contributes just its own id, if
        // it has one.
        array.forEach(item -> getId(item).ifPresent(ids::add));
        return ids;
    }

    default Optional<String> getId(JsonNode property)
    {
        if (property.has(CONNECTION_PROPERTY_ID_KEY))
        {
            // asText turns a numeric id such as 5 into "5".
            return Optional.of(property.get(CONNECTION_PROPERTY_ID_KEY).asText());
        }
        return Optional.empty();
    }

    default boolean isForm(JsonNode node)
    {
        // path yields a missing node instead of null when "type" is absent, so such a node counts
        // as not a form. The comparison with "form" is exact and case-sensitive.
        JsonNode type = node.path(CONNECTION_PROPERTY_TYPE_KEY);
        return !type.isMissingNode() && type.asText().equals(FORM_TYPE);
    }

    default Set<String> extractPropertiesWithFilter(JsonNode tree)
    {
        JsonNode propertiesNode = tree.get(CONNECTION_PROPERTY_KEY);
        JsonNode filterPropertiesNode = tree.get(CONNECTION_FILTER_PROPERTY_KEY);
        // Either section, when it is not an array, contributes nothing. The result is the union of
        // both sections, so an id in both appears once.
        Set<String> properties = propertiesNode.isArray() ? extractPropertiesIds((ArrayNode) propertiesNode) : Set.of();
        Set<String> filterProperties =
                filterPropertiesNode.isArray() ? extractPropertiesIds((ArrayNode) filterPropertiesNode) : Set.of();
        HashSet<String> possibleProperties = new HashSet<>();
        possibleProperties.addAll(properties);
        possibleProperties.addAll(filterProperties);
        return possibleProperties;
    }

    default Set<String> extractPossibleProperties(String definition)
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            JsonNode node = mapper.readTree(definition);
            return extractPropertiesWithFilter(node);
        } catch (JsonProcessingException e)
        {
            // The checked parse failure is rethrown unchecked, so a bad definition surfaces as an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    default String toFormattedFolder(String folderName)
    {
        // Appends a slash only when one is missing: "docs" becomes "docs/", and "docs/" is
        // returned unchanged. The result therefore always passes isFolder.
        if (!folderName.endsWith("/"))
        {
            return folderName + "/";
        }
        return folderName;
    }
}
