/*
 * Exposes user, group and API-key management as JSON-RPC calls. Each call delegates to
 * UserApplicationService, GroupService or ApiKeyApplicationService with its parameters unchanged.
 * The API-key calls first ask UserClientService for the current user's id, so generating, listing
 * and deleting work on the caller's own keys; the other calls leave permission checks to the
 * services. The constructor maps domain exceptions to RPC errors: refusals become forbidden, input
 * problems become validation errors.
 */
package com.quabevel.team.user.infrastructure.rpc;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.ApiKeyApplicationService;
import com.quabevel.pro.user.api.UserApplicationService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.ApiKeyNotFoundException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.exceptions.UniqueConstraintsViolationException;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.user.api.exceptions.UserManagementException;
import com.quabevel.pro.user.api.exceptions.UserValidationException;
import com.quabevel.pro.user.api.group.CreateGroup;
import com.quabevel.pro.user.api.group.GroupRepresentation;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.group.UpdateGroup;
import com.quabevel.pro.user.api.representations.ApiKeyRepresentation;
import com.quabevel.pro.user.api.representations.ApiKeyTokenRepresentation;
import com.quabevel.pro.user.api.representations.PagedCollection;
import com.quabevel.pro.user.api.representations.UserBasicInfoRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Users, groups and the caller's own API keys. The application services check the admin role where they need it;
 * API keys are those of the calling user.
 */
@JsonRpcService
public class TeamUserRpcService extends AbstractJsonRpcService {

    private final UserApplicationService userService;
    private final GroupService groupService;
    private final ApiKeyApplicationService apiKeyService;
    private final UserClientService userClientService;

    @Inject
    public TeamUserRpcService(final UserApplicationService userService, final GroupService groupService,
                              final ApiKeyApplicationService apiKeyService,
                              final UserClientService userClientService) {
        // OperationNotAllowedException and PermissionDeniedException become forbidden; User throws
        // the former when an external user's password would change. IllegalArgumentException from
        // any call becomes a validation error rather than a server error.
        super(new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(PermissionDeniedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(UserValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(UniqueConstraintsViolationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(UserManagementException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(UserDoesNotExistException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(ApiKeyNotFoundException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalArgumentException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.userService = userService;
        this.groupService = groupService;
        this.apiKeyService = apiKeyService;
        this.userClientService = userClientService;
    }

    /**
     * The user is handed on as received. UniqueConstraintsViolationException,
     * UserValidationException and ValidationException from registering all reach the client as
     * validation errors.
     */
    @JsonRpcMethod("register_user")
    public UserRepresentation registerUser(@JsonRpcParam("user") final UserRepresentation user) {
        return userService.registerUser(user);
    }

    /** new_user_id: who takes over what the user owned when the role changes to consumer. */
    @JsonRpcMethod("update_user")
    public UserRepresentation updateUser(
            @JsonRpcParam("user") final UserRepresentation user,
            @JsonRpcParam("new_user_id") @JsonRpcOptional @Nullable final String newUserId) {
        // Both values go to updateUser as received, with new_user_id as null when omitted.
        return userService.updateUser(user, newUserId);
    }

    /**
     * The optional new_user_id is passed even when absent, as null, leaving the service to decide
     * whether it is needed.
     */
    @JsonRpcMethod("remove_user")
    public void removeUser(@JsonRpcParam("user_id") final String userId,
                           @JsonRpcParam("new_user_id") @JsonRpcOptional @Nullable final String newUserId) {
        userService.removeUser(userId, newUserId);
    }

    /**
     * Every user comes back in one answer; get_paginated_users returns the same users a page at a
     * time.
     */
    @JsonRpcMethod("list_users")
    public Collection<UserRepresentation> listUsers() {
        return userService.allUsers();
    }

    /**
     * page and page_size are passed on unchecked; their base and limits are up to the service.
     */
    @JsonRpcMethod("get_paginated_users")
    public PagedCollection<UserRepresentation> getPaginatedUsers(@JsonRpcParam("page") final int page,
                                                                 @JsonRpcParam("page_size") final int pageSize) {
        return userService.getPaginatedUsers(page, pageSize);
    }

    /**
     * Only basic info of active users, a smaller shape than the one list_users returns.
     */
    @JsonRpcMethod("list_active_users")
    public Collection<UserBasicInfoRepresentation> listActiveUsers() {
        return userService.allActiveUsersBasicInfo();
    }

    /**
     * Returns an Optional, so a missing user need not be an error.
     */
    @JsonRpcMethod("get_user")
    public Optional<UserRepresentation> getUser(@JsonRpcParam("user_id") final String userId) {
        return userService.getUser(userId);
    }

    /** Without current_password only an admin changes a password; with it a user changes their own. */
    @JsonRpcMethod("change_password")
    public void changePassword(
            @JsonRpcParam("user_id") final String userId,
            @JsonRpcParam("current_password") @JsonRpcOptional @Nullable final String currentPassword,
            @JsonRpcParam("new_password") final String newPassword) {
        // In User, changePassword refuses a null current password, while resetPassword takes none
        // and revokes every token of the user.
        userService.changeUserPassword(userId, currentPassword, newPassword);
    }

    /**
     * Enabling and disabling share one call, and the flag chooses which.
     */
    @JsonRpcMethod("set_user_enablement")
    public void setUserEnablement(@JsonRpcParam("user_id") final String userId,
                                  @JsonRpcParam("enabled") final boolean enabled) {
        userService.setUserEnablement(userId, enabled);
    }

    /**
     * Groups have an unpaged list and a paged one, like users.
     */
    @JsonRpcMethod("list_groups")
    public Collection<GroupRepresentation> listGroups() {
        return groupService.listGroups();
    }

    @JsonRpcMethod("get_group")
    public Optional<GroupRepresentation> getGroup(@JsonRpcParam("id") final String id) {
        return groupService.getGroup(id);
    }

    /**
     * page and page_size pass straight to GroupService, as in get_paginated_users.
     */
    @JsonRpcMethod("get_paginated_groups")
    public PagedCollection<GroupRepresentation> getPaginatedGroups(@JsonRpcParam("page") final int page,
                                                                   @JsonRpcParam("page_size") final int pageSize) {
        return groupService.getPaginatedGroups(page, pageSize);
    }

    /**
     * Creation and update take separate shapes, CreateGroup and UpdateGroup, and both answer with
     * the resulting group.
     */
    @JsonRpcMethod("create_group")
    public GroupRepresentation createGroup(@JsonRpcParam("group") final CreateGroup group) {
        return groupService.createGroup(group);
    }

    @JsonRpcMethod("update_group")
    public GroupRepresentation updateGroup(@JsonRpcParam("group") final UpdateGroup group) {
        return groupService.updateGroup(group);
    }

    @JsonRpcMethod("delete_group")
    public void deleteGroup(@JsonRpcParam("id") final String id) {
        // Deletion is by id and returns nothing, so failures are reported only as mapped
        // exceptions.
        groupService.deleteGroup(id);
    }

    /** The key's token is in the answer only: it is not shown again. */
    @JsonRpcMethod("generate_api_key")
    public ApiKeyTokenRepresentation generateApiKey(
            @JsonRpcParam("name") final String name,
            @JsonRpcParam("description") @JsonRpcOptional @Nullable final String description,
            @JsonRpcParam("expiration_date") @JsonRpcOptional @Nullable final Instant expirationDate) {
        // The caller's id fills both of the first two arguments, so the key is made for the caller
        // and never for a user named in the request. The optional description and expiration date
        // go through as null when omitted.
        final String userId = userClientService.existingCurrentUserId();
        return apiKeyService.generateApiKey(userId, userId, name, description, expirationDate);
    }

    @JsonRpcMethod("list_api_keys")
    public List<ApiKeyRepresentation> listApiKeys() {
        // Lists only the caller's keys; no user id is taken from the request.
        return apiKeyService.getApiKeysByUserId(userClientService.existingCurrentUserId());
    }

    @JsonRpcMethod("update_api_key")
    public void updateApiKey(@JsonRpcParam("id") final String id, @JsonRpcParam("name") final String name,
                             @JsonRpcParam("description") @JsonRpcOptional @Nullable final String description) {
        // The name and description are set by key id; the expiration date is not among the fields
        // this call changes.
        apiKeyService.updateApiKeyInfo(id, name, description);
    }

    @JsonRpcMethod("delete_api_key")
    public void deleteApiKey(@JsonRpcParam("id") final String id) {
        // The caller's id is passed along with the key id; ApiKeyNotFoundException from the
        // service reaches the client as a validation error.
        apiKeyService.deleteApiKey(userClientService.existingCurrentUserId(), id);
    }
}
