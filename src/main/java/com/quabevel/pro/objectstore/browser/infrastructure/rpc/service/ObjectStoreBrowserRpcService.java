/*
 * Exposes object-store browsing over JSON-RPC with six annotated methods: list, existence check,
 * metadata, remove, move and create folder. Each method reads named JSON parameters and passes
 * them unchanged to the injected ObjectStoreBrowserService, then returns that service's result, or
 * nothing. No method adds logic or keeps state of its own. The only other behaviour is an
 * exception mapping, built once in the constructor and handed to the AbstractJsonRpcService base,
 * that pairs service-level exceptions with RPC exception types.
 */
package com.quabevel.pro.objectstore.browser.infrastructure.rpc.service;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.ObjectNotFoundException;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreListObjectsRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectMetadataRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStorePaginationPropertiesRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectType;
import com.quabevel.pro.objectstore.browser.infrastructure.rpc.exception.ObjectNotFoundRpcException;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;
import com.google.inject.Inject;

import javax.annotation.Nullable;

@JsonRpcService
public class ObjectStoreBrowserRpcService extends AbstractJsonRpcService {


    /**
     * The one collaborator that does all the real work; it is set once through the constructor and
     * never reassigned.
     */
    private final ObjectStoreBrowserService objectStoreBrowserService;


    @Inject
    public ObjectStoreBrowserRpcService(
        ObjectStoreBrowserService objectStoreBrowserService) {

        // The mapping has to exist before the base constructor runs, and no instance state is
        // usable during the super call, so it is built by a static helper.
        super(createRpcExceptionsBuilder().build());

        this.objectStoreBrowserService = objectStoreBrowserService;
    }

    /**
     * Clients call this as list_objects. Path is the only parameter marked nullable, so a call
     * without it reaches the service as null, and the pagination settings are forwarded as
     * deserialized, with no checks here.
     */
    @JsonRpcMethod("list_objects")
    public ObjectStoreListObjectsRepresentation listObjects(@JsonRpcParam("connection_id") String connectionId,
                                                            @JsonRpcParam("root_directory") String rootDirectory,
                                                            @JsonRpcParam("path") @Nullable String path,
                                                            @JsonRpcParam("pagination_settings") ObjectStorePaginationPropertiesRepresentation paginationSettings) {

        return objectStoreBrowserService.listObjects(connectionId,
                                                     rootDirectory,
                                                     path,
                                                     paginationSettings);
    }

    /**
     * Returns the service's boolean answer for one filename under the given root directory and
     * path.
     */
    @JsonRpcMethod("exists")
    public boolean exists(@JsonRpcParam("connection_id") String connectionId,
                          @JsonRpcParam("root_directory") String rootDirectory,
                          @JsonRpcParam("path") String path,
                          @JsonRpcParam("filename") String filename) {

        return objectStoreBrowserService.exists(connectionId,
                                                rootDirectory,
                                                path,
                                                filename);
    }

    /**
     * Returns the service's metadata representation for the object at path; lookup failures
     * surface as exceptions through the mapping.
     */
    @JsonRpcMethod("info")
    public ObjectStoreObjectMetadataRepresentation info(@JsonRpcParam("connection_id") String connectionId,
                                                        @JsonRpcParam("root_directory") String rootDirectory,
                                                        @JsonRpcParam("path") String path) {

        return objectStoreBrowserService.info(connectionId,
                                              rootDirectory,
                                              path);
    }

    /**
     * Type, size and name describe the object being removed and go straight to the service's
     * remove method; the boolean that method returns is sent back to the caller as is.
     */
    @JsonRpcMethod("remove_object")
    public boolean removeObject(@JsonRpcParam("connection_id") String connectionId,
                                @JsonRpcParam("root_directory") String rootDirectory,
                                @JsonRpcParam("path") String path,
                                @JsonRpcParam("object_type") ObjectType type,
                                @JsonRpcParam("size") Long size,
                                @JsonRpcParam("name") String name) {

        return objectStoreBrowserService.remove(connectionId, rootDirectory, path, type, size, name);
    }

    /**
     * Both names are sent together with a single root directory and path. Nothing is returned, so
     * the client learns of a failure only through an exception.
     */
    @JsonRpcMethod("move")
    public void move(@JsonRpcParam("connection_id") String connectionId,
                     @JsonRpcParam("root_directory") String rootDirectory,
                     @JsonRpcParam("path") String path,
                     @JsonRpcParam("source_name") String sourceName,
                     @JsonRpcParam("target_name") String targetName) {

        objectStoreBrowserService.move(connectionId, rootDirectory, path, sourceName, targetName);
    }

    /**
     * Clients send the new folder's name as folder_name, which the service receives as name;
     * changing the wire name would break existing callers.
     */
    @JsonRpcMethod("create_folder")
    public void createFolder(@JsonRpcParam("connection_id") String connectionId,
                             @JsonRpcParam("root_directory") String rootDirectory,
                             @JsonRpcParam("path") String path,
                             @JsonRpcParam("folder_name") String name) {

        objectStoreBrowserService.createFolder(connectionId, rootDirectory, path, name);
    }

    /**
     * Pairs each service exception type with a factory for its RPC counterpart, copying only the
     * message. PermissionDeniedException and OperationNotAllowedException both become
     * ForbiddenException, and ObjectNotFoundException becomes ObjectNotFoundRpcException.
     */
    private static RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
        return new RpcExceptionsMappingBuilder()
            .put(PermissionDeniedException.class, e -> new ForbiddenException(e.getMessage()))
            .put(ObjectNotFoundException.class, e -> new ObjectNotFoundRpcException(e.getMessage()))
            .put(OperationNotAllowedException.class, e -> new ForbiddenException(e.getMessage()));
    }

}
