/*
 * Exposes LDAP user-directory administration as JSON-RPC calls, each passed unchanged to
 * UserDirectoryApplicationService. Only upload_trusted_store does work of its own, wrapping the
 * uploaded bytes in a stream. The constructor maps a refused operation to forbidden, and
 * validation or argument problems to validation errors.
 */
package com.quabevel.team.user.infrastructure.rpc;

import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.quabevel.team.user.api.LastSyncRepresentation;
import com.quabevel.team.user.api.TestConnectionRepresentation;
import com.quabevel.team.user.api.UserDirectoryApplicationService;
import com.quabevel.team.user.api.UserDirectoryRepresentation;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.Optional;

/**
 * The LDAP directory the users log in through: its settings, a connection test with a preview of what a sync
 * would read, the sync and the trust store for a certificate the JVM does not trust.
 */
@JsonRpcService
public class UserDirectoryRpcService extends AbstractJsonRpcService {

    private final UserDirectoryApplicationService userDirectoryService;

    /**
     * A refused operation becomes forbidden; anything not listed is left to
     * AbstractJsonRpcService.
     */
    @Inject
    public UserDirectoryRpcService(final UserDirectoryApplicationService userDirectoryService) {
        // IllegalArgumentException: an encryption that is not one of the choices
        super(new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalArgumentException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.userDirectoryService = userDirectoryService;
    }

    @JsonRpcMethod("get_user_directory")
    public Optional<UserDirectoryRepresentation> getUserDirectory() {
        return userDirectoryService.getUserDirectory();
    }

    @JsonRpcMethod("save_user_directory")
    public UserDirectoryRepresentation saveUserDirectory(
            @JsonRpcParam("user_directory") final UserDirectoryRepresentation userDirectory) {
        return userDirectoryService.saveUserDirectory(userDirectory);
    }

    /**
     * Switches the directory on or off by id; the answer is an Optional, empty when the service
     * returns none.
     */
    @JsonRpcMethod("enable")
    public Optional<UserDirectoryRepresentation> enable(@JsonRpcParam("id") final String id,
                                                        @JsonRpcParam("enabled") final boolean enabled) {
        return userDirectoryService.enable(id, enabled);
    }

    /**
     * Takes a representation rather than an id, so the settings tested are the ones in the
     * request, which need not be saved.
     */
    @JsonRpcMethod("test_connection")
    public TestConnectionRepresentation testConnection(
            @JsonRpcParam("user_directory") final UserDirectoryRepresentation userDirectory) {
        return userDirectoryService.testConnection(userDirectory);
    }

    /**
     * The outcome of the sync is not in the answer; get_last_sync returns the record of the last
     * sync.
     */
    @JsonRpcMethod("sync_now")
    public void syncNow() {
        userDirectoryService.syncNow();
    }

    @JsonRpcMethod("get_last_sync")
    public Optional<LastSyncRepresentation> getLastSync() {
        return userDirectoryService.getLastSync();
    }

    /** content: the trust store file, Base64; the answer is the file id for the TLS options' trust store. */
    @JsonRpcMethod("upload_trusted_store")
    public String uploadTrustedStore(@JsonRpcParam("file_name") final String fileName,
                                     @JsonRpcParam("content") final byte[] content) {
        // The byte array is wrapped without a copy or size check; a null content throws
        // NullPointerException here, before the service is called.
        return userDirectoryService.uploadTrustedStore(fileName, new ByteArrayInputStream(content));
    }

    @JsonRpcMethod("get_trusted_store_name")
    public Optional<String> getTrustedStoreName(@JsonRpcParam("file_id") final String fileId) {
        // Given the file id that upload_trusted_store returned, answers with the service's name
        // for that file, or empty.
        return userDirectoryService.trustedStoreName(fileId);
    }
}
