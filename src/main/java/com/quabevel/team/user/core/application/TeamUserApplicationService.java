/*
 * Entry point for user operations. Registration, updates, removal, enablement, paging and login
 * are delegated to UserManagementClientService. Listing, basic-info lookup and password changes
 * read and write UserRepository directly and map User objects through UserMapper. Admin-only
 * operations carry @RequiresPermissions. Password changes run under a lock taken from LockFactory
 * by a fixed name, and the code chooses between a self-service change and an admin reset depending
 * on the current user.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.shared.api.LockFactory;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.LoginResult;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserApplicationService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.UserManagementClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.user.api.representations.PagedCollection;
import com.quabevel.pro.user.api.representations.UserBasicInfoRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.core.Messages;
import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUserApplicationService implements UserApplicationService {
    private static final Logger log = LoggerFactory.getLogger(TeamUserApplicationService.class);

    private final UserClientService userClientService;
    private final UserManagementClientService userManagementClientService;
    private final UserMapper userMapper;
    private final UserRepository userRepository;
    private final AccessTokenService accessTokenService;
    private final EncryptionService encryptionService;

    /**
     * Obtained once in the constructor. It is used only through withLock, which only
     * changeUserPassword calls.
     */
    private final Lock lock;

    @Inject
    public TeamUserApplicationService(UserClientService userClientService,
                                      UserManagementClientService userManagementClientService,
                                      UserMapper userMapper,
                                      @TransactionScope UserRepository userRepository,
                                      AccessTokenService accessTokenService,
                                      EncryptionService encryptionService,
                                      LockFactory lockFactory) {
        this.userClientService = userClientService;
        this.userManagementClientService = userManagementClientService;
        this.userMapper = userMapper;
        this.userRepository = userRepository;
        this.accessTokenService = accessTokenService;
        this.encryptionService = encryptionService;

        // A fixed lock name, so every instance asks LockFactory for the same lock.
        this.lock = lockFactory.getLock("TeamUserApplicationService/lock");
    }

    @Override
    @Transactional
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public UserRepresentation registerUser(UserRepresentation newUserRepresentation) {
        return userManagementClientService.registerUser(newUserRepresentation);
    }

    /**
     * Always passes checkRoot=true. The admin-permission check sits on this method, while
     * updateUserNoAdminPermissions lets callers choose checkRoot without that annotation.
     */
    @Override
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public UserRepresentation updateUser(UserRepresentation userRepresentation, @Nullable String newUserId) {
        return updateUserNoAdminPermissions(userRepresentation, true, newUserId);
    }

    @Override
    @Transactional
    public UserRepresentation updateUserNoAdminPermissions(UserRepresentation userRepresentation, boolean checkRoot,
                                                             @Nullable String newUserId) {
        return userManagementClientService.updateUser(userRepresentation, checkRoot, newUserId);
    }

    @Override
    @Transactional
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public void removeUser(@Nonnull String userId, @Nullable String newUserId) {
        userManagementClientService.removeUser(userId, newUserId);
    }

    @Override
    @Transactional
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public Collection<UserRepresentation> allUsers() {
        // Includes disabled users, unlike allActiveUsersBasicInfo.
        return userRepository.listUserIdentities()
                .stream()
                .map(userMapper::toRepresentation)
                .toList();
    }

    @Override
    @Transactional
    public Collection<UserBasicInfoRepresentation> allActiveUsersBasicInfo() {
        // Disabled users are dropped, so three stored users with one disabled yield two entries.
        return userRepository.listUserIdentities()
                .stream()
                .filter(User::isEnabled)
                .map(userMapper::toBasicInfo)
                .toList();
    }

    @Override
    @Transactional
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public PagedCollection<UserRepresentation> getPaginatedUsers(int page, int pageSize) {
        return userManagementClientService.getPaginatedUsers(page, pageSize);
    }

    @Override
    @Transactional
    public void changeUserPassword(String userId, @Nullable String currentPassword, String newPassword) {
        // The current user is resolved before the lock is taken. With no authenticated user, this
        // fails with NO_USER_AUTHENTICATED and never locks.
        UserRepresentation currentUser = userClientService.currentUser()
                .orElseThrow(() -> new IllegalStateException(Messages.NO_USER_AUTHENTICATED));
        withLock(() -> {
            // The self-service branch needs both a matching id and a non-null current password. An
            // admin changing their own password with a null current password falls through to the
            // reset branch. A non-admin in the same case is refused.
            if (Objects.equals(currentUser.getUniqueId(), userId) && currentPassword != null) {
                // The caller's token id is passed into changePassword along with the current and
                // new passwords.
                String currentUserTokenId = userClientService.currentUserTokenId();
                User user = existingUserById(userId);
                user.changePassword(currentPassword, newPassword, currentUserTokenId, encryptionService,
                        accessTokenService);
                userRepository.updateUserIdentity(user);
            } else if (currentUser.isAdmin()) {
                User user = existingUserById(userId);
                user.resetPassword(newPassword, encryptionService, accessTokenService);
                userRepository.updateUserIdentity(user);
            } else {
                // Reached when a non-admin targets another user, or targets themselves without a
                // current password.
                throw new OperationNotAllowedException();
            }
        });
    }

    @Override
    @Transactional
    public LoginResult login(String username, String password) {
        // The two-argument login always passes false for isOauthEnabled.
        return login(username, password, false);
    }

    @Override
    @Transactional
    public LoginResult login(String username, String password, boolean isOauthEnabled) {
        return userManagementClientService.login(username, password, isOauthEnabled);
    }

    @Override
    @Transactional
    public LoginResult login(String email) {
        return userManagementClientService.login(email);
    }

    @Override
    @Transactional
    public Optional<UserRepresentation> getUser(String userId) {
        return userClientService.getUser(userId);
    }

    @Override
    @Transactional
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public void setUserEnablement(String userId, boolean isEnabled) {
        userManagementClientService.setUserEnablement(userId, isEnabled);
    }

    @Override
    @Transactional
    public UserBasicInfoRepresentation getBasicUserInfo(final String userId) {
        // Returns null for an unknown id instead of an Optional, unlike getUser.
        return userRepository.getByUserId(userId)
                .map(userMapper::toBasicInfo)
                .orElse(null);
    }

    private User existingUserById(String userId) {
        // An unknown id raises UserDoesNotExistException, so both password branches fail before
        // any update.
        return userRepository.getByUserId(userId)
                .orElseThrow(() -> UserDoesNotExistException.userWithIdDoesNotExist(userId));
    }

    /**
     * Adapts a Runnable to the Supplier overload by returning null.
     */
    private void withLock(Runnable r) {
        withLock(() -> {
            r.run();
            return null;
        });
    }

    private <T> T withLock(Supplier<T> s) {
        // lock() is called before the try, so the finally unlock runs only once the lock is held.
        // Exceptions from the supplier still reach the caller after the unlock.
        lock.lock();

        try {
            return s.get();
        } finally {
            lock.unlock();
        }
    }
}
