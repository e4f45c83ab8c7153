/*
 * Manages team user accounts: password login checked first against an enabled user directory and
 * then against the local database, email-only login, registration, creation and sync of
 * directory-backed external users, profile, role and enablement changes, and removal. Every
 * successful login ends in issueLoginResult, which signs a token, stores a matching access token
 * record and records the login time. Sequences that check username or email uniqueness or the seat
 * limit and then write run inside withLock, so they do not interleave with other holders of the
 * same lock. Changes that succeed publish an event after the repository write. Directory-driven
 * creation uses the DISABLE seat strategy, while self-registration uses THROW.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.license.api.LicenseLimitManager;
import com.quabevel.pro.shared.api.LockFactory;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.user.api.LoginResult;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.UserManagementClientService;
import com.quabevel.pro.user.api.events.UserDeletedEvent;
import com.quabevel.pro.user.api.events.UserDisabledEvent;
import com.quabevel.pro.user.api.events.UserEnabledEvent;
import com.quabevel.pro.user.api.events.UserMigratedToConsumerEvent;
import com.quabevel.pro.user.api.events.UserRegisteredEvent;
import com.quabevel.pro.user.api.events.UserRoleChangedEvent;
import com.quabevel.pro.user.api.exceptions.LoginException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.exceptions.PersistenceException;
import com.quabevel.pro.user.api.exceptions.UniqueConstraintsViolationException;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.user.api.exceptions.UserManagementException;
import com.quabevel.pro.user.api.representations.PagedCollection;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.Validations;
import com.quabevel.team.user.api.ExternalUserCreationException;
import com.quabevel.team.user.api.ExternalUserUpdateException;
import com.quabevel.team.user.api.LdapSyncException;
import com.quabevel.team.user.api.UserFromDirectory;
import com.quabevel.team.user.core.Messages;
import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.application.license.SeatLicenseLimit;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryRepository;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;
import com.quabevel.team.user.core.domain.model.identity.AccessToken;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenLifetime;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenRepository;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.JwtService;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;
import com.quabevel.team.user.core.domain.model.identity.UserRole;
import com.quabevel.team.user.core.domain.model.identity.UserStatus;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUserManagementClientService implements UserManagementClientService {

    private static final Logger log = LoggerFactory.getLogger(TeamUserManagementClientService.class);
    private final IdGenerator idGenerator;
    /**
     * Guards check-then-write sequences, so a uniqueness or seat check and the write that relies
     * on it happen as one step for holders of this lock.
     */
    private final Lock lock;
    private final LicenseLimitManager licenseLimitManager;
    private final EncryptionService encryptionService;
    private final AccessTokenService accessTokenService;

    private final EventPublisher events;

    private final UserClientService userClientService;

    private final UserRepository userRepository;

    private final UserMapper userMapper;

    private final UserDirectoryService userDirectoryService;

    private final UserDirectoryRepository userDirectoryRepository;

    private final JwtService jwtService;

    private final AccessTokenRepository accessTokenRepository;

    /**
     * Added to the current local time to give each issued token its expiry.
     */
    private final Duration accessTokenLifetime;

    @Inject
    @SuppressWarnings("ParameterNumber")
    public TeamUserManagementClientService(UserClientService userClientService, UserMapper userMapper,
                                           @TransactionScope UserRepository userRepository,
                                           IdGenerator idGenerator,
                                           LockFactory lockFactory,
                                           LicenseLimitManager licenseLimitManager,
                                           EncryptionService encryptionService,
                                           AccessTokenService accessTokenService,
                                           EventPublisher events,
                                           UserDirectoryService userDirectoryService,
                                           UserDirectoryRepository userDirectoryRepository,
                                           JwtService jwtService,
                                           AccessTokenRepository accessTokenRepository,
                                           @AccessTokenLifetime Duration accessTokenLifetime) {

        this.userRepository = userRepository;
        this.idGenerator = idGenerator;
        // Each instance asks the factory for its lock under this one fixed name.
        this.lock = lockFactory.getLock("TeamUserApplicationService/lock");
        this.licenseLimitManager = licenseLimitManager;
        this.encryptionService = encryptionService;
        this.accessTokenService = accessTokenService;
        this.events = events;
        this.userMapper = userMapper;
        this.userClientService = userClientService;
        this.userDirectoryService = userDirectoryService;
        this.userDirectoryRepository = userDirectoryRepository;
        this.jwtService = jwtService;
        this.accessTokenRepository = accessTokenRepository;
        this.accessTokenLifetime = accessTokenLifetime;
    }

    @Override
    public PagedCollection<UserRepresentation> getPaginatedUsers(int page, int pageSize) {
        Collection<User> allUser = userRepository.listUserIdentities();
        // The cast to long keeps page times pageSize from overflowing int. For page 2 and pageSize
        // 10 it skips 20 users and takes at most 10; a page past the end yields an empty list with
        // the same total.
        List<UserRepresentation> item = allUser.stream().skip((long) page * pageSize).limit(pageSize)
            .map(userMapper::toRepresentation).toList();
        return new PagedCollection<>(item, allUser.size(), page, pageSize);
    }

    @Override
    @SuppressWarnings({"ReturnCount", "NPathComplexity", "CyclomaticComplexity"})
    public LoginResult login(String username, String password, boolean isOauthEnabled) {

        Validations.checkNonBlank(username, "Username must be provided.");
        Validations.checkNonBlank(password, "Password must be provided");

        // The directory is tried only when one is configured and enabled, and only a successful
        // directory authentication creates or updates the external user. An absent or disabled
        // directory, or an empty authentication result, falls back to the local database, while an
        // exception from the directory path propagates instead of falling back.
        var existingUser = userDirectoryRepository.getUserDirectory()
                .filter(UserDirectory::isEnabled)
                .flatMap(userDirectory -> userDirectoryService.authenticate(userDirectory, username, password))
                .map(userFromDirectory -> createOrUpdateExternalUser(userFromDirectory)._1)
                .orElseGet(() -> authenticateAsLocalUser(username, password, isOauthEnabled));

        // Disabled users are rejected here too, because generateToken checks enablement before any
        // token is made.
        return issueLoginResult(existingUser);
    }

    @Override
    public LoginResult login(String email) {
        Validations.checkNonBlank(email, "Email must be provided.");

        // Only the email identifies the user here; an unknown or disabled account gives the same
        // LoginException.
        var existingUser = userRepository.getByEmail(email)
                .filter(User::isEnabled)
                .orElseThrow(() -> new LoginException("User " + email + "  not exist"));

        // The status is written only when it differs, so repeated logins of a confirmed user cause
        // no extra update.
        if (UserStatus.CONFIRMED != existingUser.getUserStatus()) {
            existingUser.setUserStatus(UserStatus.CONFIRMED);
            userRepository.updateUserIdentity(existingUser);
        }

        return issueLoginResult(existingUser);
    }

    @Override
    public void removeUser(String userId, @Nullable String newUserId) {
        log.info("removeUser gets called with userId = '{}' and newUserId = '{}'.", userId, newUserId);
        // Both users are looked up before anything changes, so an unknown id fails with
        // UserDoesNotExistException, and the usernames are captured while they can still be read
        // for the event.
        String username = existingUserById(userId).getUsername();
        String newUsername = Objects.nonNull(newUserId) ? existingUserById(newUserId).getUsername() : null;
        if (Objects.equals(userId, "da7re4af-1aad-182a-a8be-b3e75hr59ed1")) {
            throw new UserManagementException("Super user cannot be removed");
        }
        // Removal happens before the event, so listeners only hear of a deletion that was stored.
        userRepository.removeUserIdentity(userId);
        String currentUserId = userClientService.existingCurrentUserId();
        events.publish(new UserDeletedEvent(userId, newUserId, username, newUsername, currentUserId));
    }

    @Override
    public UserRepresentation registerUser(UserRepresentation user) {
        // The id and REGISTERED status come from the server, not from the request; createUser then
        // runs with THROW, so a full seat count rejects the registration instead of storing a
        // disabled user.
        UserValidator.validateUserRepresentation(user);

        User userModel = userMapper.fromRepresentation(user, idGenerator.generate(), UserStatus.REGISTERED);
        userModel.setPassword(user.getPassword(), encryptionService, accessTokenService);

        return createUser(userModel, SeatsLimitExceededStrategy.THROW);
    }

    @Override
    public UserRepresentation createExternalUser(UserRepresentation user) {
        try {
            // Delegates to the private overload, which assigns the USER role and stores the user
            // through createUser; uniqueness and operation errors are rewrapped into
            // ExternalUserCreationException for the caller.
            User externalUser = createExternalUser(user.getUsername(), user.getPersonalData().getFirstName(),
                user.getPersonalData().getLastName(), user.getPersonalData().getEmail());
            return userMapper.toRepresentation(externalUser);
        } catch (UniqueConstraintsViolationException | OperationNotAllowedException e) {
            log.error("Creation of external user failed", e);
            throw new ExternalUserCreationException(Messages.constructExternalUserExceptionError(e.getMessage()));
        }
    }

    @Override
    public UserRepresentation updateExternalUser(UserRepresentation user) {
        // An unknown id fails before any field is touched.
        User currentUser = userRepository.getByUserId(user.getUniqueId())
            .orElseThrow(() -> UserDoesNotExistException.userWithIdDoesNotExist(user.getUniqueId()));
        try {
            // Names are set outside the lock because no check depends on them; they reach the
            // store only through the update inside the lock.
            currentUser.setFirstName(user.getPersonalData().getFirstName());
            currentUser.setLastName(user.getPersonalData().getLastName());
            currentUser.setUpdatedAt(Instant.now());
            withLock(() -> {
                // Email and username are compared case-insensitively, and the uniqueness check
                // runs only on a real change, so the user never collides with itself. With stored
                // username "Ann" and incoming "ann" nothing is checked and "Ann" is kept.
                if (!user.getPersonalData().getEmail().equalsIgnoreCase(currentUser.getEmail())) {
                    checkEmailIsUnique(user.getPersonalData().getEmail());
                    currentUser.setEmail(user.getPersonalData().getEmail());
                }
                if (!user.getUsername().equalsIgnoreCase(currentUser.getUsername())) {
                    checkUsernameIsUnique(user.getUsername());
                    currentUser.setUsername(user.getUsername());
                }
                userRepository.updateUserIdentity(currentUser);
            });
            return userMapper.toRepresentation(currentUser);
        } catch (UniqueConstraintsViolationException e) {
            log.error("Update of external user failed", e);
            throw new ExternalUserUpdateException(Messages.constructExternalUserExceptionError(e.getMessage()));
        }
    }

    @Override
    @SuppressWarnings("PMD.CyclomaticComplexity")
    public UserRepresentation updateUser(UserRepresentation user, boolean checkRoot, @Nullable String newUserId) {
        // The user to change is found by username, not by the unique id in the representation.
        var username = Optional.ofNullable(user.getUsername())
            .orElseThrow(() -> new IllegalArgumentException("Username must be provided."));

        UserPersonalDataRepresentation personalData = user.getPersonalData();
        // Read before the lock is taken; an unauthenticated call fails with IllegalStateException
        // before anything is locked or changed.
        UserRepresentation loggedInUser = userClientService.currentUser()
            .orElseThrow(() -> new IllegalStateException("No user authenticated"));

        return withLock(() -> {
            User existingUser = existingUser(username);

            // Re-enabling a disabled user takes a seat again, so the limit is checked with THROW;
            // a user who stays enabled or stays disabled is not checked.
            if (!existingUser.isEnabled() && user.isEnabled())
                checkSeatsLimit(existingUser, SeatsLimitExceededStrategy.THROW);

            if (checkRoot) {
                checkIsRootAdmin(loggedInUser, user, existingUser);
            }

            UserRole originalRole = existingUser.getUserRole();

            // The check runs for external users as well, although changeUserPersonalInfo does not
            // copy their email.
            String email = user.getPersonalData().getEmail();
            if (!email.equalsIgnoreCase(existingUser.getEmail())) {
                checkEmailIsUnique(email);
            }

            changeUserPersonalInfo(personalData, existingUser);

            UserRole newRole = userMapper.toRole(user.getUserRole());
            existingUser.setUserRole(newRole);

            // The role is already set on the object but not yet stored, so rejecting a consumer
            // here leaves the repository unchanged.
            if (newRole != originalRole) {
                checkUpgradingConsumer(originalRole);
            }

            // Role events are sent only after this write succeeds and while the lock is still
            // held.
            userRepository.updateUserIdentity(existingUser);
            UserRepresentation updatedUserRepresentation = userMapper.toRepresentation(existingUser);


            if (newRole != originalRole) {
                sendRoleRelatedEvents(newUserId, newRole, originalRole, existingUser, loggedInUser);
            }
            return updatedUserRepresentation;
        });
    }

    private void sendRoleRelatedEvents(String newUserId, UserRole newRole, UserRole originalRole,
                                       User existingUser, UserRepresentation loggedInUser) {
        // Both roles are mapped before tokens are removed, so the event carries the old and the
        // new role.
        UserRoleRepresentation newRoleRepresentation = userMapper.toRepresentation(newRole);
        UserRoleRepresentation oldRoleRepresentation = userMapper.toRepresentation(originalRole);

        // Every token of the user is dropped, so none issued under the old role remains in the
        // token service.
        accessTokenService.removeAllUserTokens(existingUser.getUniqueId());

        events.publish(new UserRoleChangedEvent(
            existingUser.getUniqueId(), oldRoleRepresentation, newRoleRepresentation, loggedInUser.getUniqueId()));

        // A move to CONSUMER also publishes a migration event naming the optional replacement
        // user. An unknown newUserId throws here, after the role change and the first event have
        // already gone out.
        if (newRole == UserRole.CONSUMER) {
            events.publish(new UserMigratedToConsumerEvent(existingUser.getUniqueId(), existingUser.getUsername(),
                oldRoleRepresentation, loggedInUser.getUniqueId(), newUserId,
                Objects.nonNull(newUserId) ? existingUserById(newUserId).getUsername() : null));
        }
    }

    @Override
    public void setUserEnablement(String userId, boolean isEnabled) {
        withLock(() -> {
            // Checked before any lookup, so the super user id is refused even if it has no stored
            // user.
            if (Objects.equals(userId, "da7re4af-1aad-182a-a8be-b3e75hr59ed1")) {
                throw new PermissionDeniedException("Super user cannot be modified");
            }

            User existingUser = existingUserById(userId);

            // The seat limit is checked on every enable request, including one for a user who is
            // already enabled.
            if (isEnabled)
                checkSeatsLimit(existingUser, SeatsLimitExceededStrategy.THROW);

            existingUser.setEnabled(isEnabled);
            existingUser.setUpdatedAt(Instant.now());
            userRepository.updateUserIdentity(existingUser);

            // Tokens are removed both on enabling and on disabling.
            accessTokenService.removeAllUserTokens(userId);
            log.info("user: '{}' successfully {}", existingUser.getUsername(), isEnabled ? "enabled" : "disabled");

            // The enabled and disabled counts are read after the update, so they already include
            // this change.
            events.publish(isEnabled ?
                new UserEnabledEvent(userId, existingUser.getUsername(), existingUser.getEmail(),
                    userClientService.existingCurrentUserId(), userRepository.numberOfEnabledUsers(),
                    userRepository.numberOfDisabledUsers()) :
                new UserDisabledEvent(userId, existingUser.getUsername(), existingUser.getEmail(),
                    userClientService.existingCurrentUserId(), userRepository.numberOfEnabledUsers(),
                    userRepository.numberOfDisabledUsers())
            );
        });
    }

    public Tuple2<User, SavingEntityResult> createOrUpdateExternalUser(UserFromDirectory userFromDirectory) {
        // A null or blank directory email stops the sync before any lookup, since uniqueness
        // checks and later comparisons rely on the email.
        if (Objects.isNull(userFromDirectory.getEmail()) || userFromDirectory.getEmail().isBlank()) {
            throw new LdapSyncException(Messages.constructLdapSyncExceptionError("Invalid LDAP configuration. "
                + "Email value is blank."));
        }
        // Only an external user with this username is updated. If a local user holds the name,
        // creation is tried and fails its username check, so a directory user "bob" meeting a
        // local "bob" ends in LdapSyncException.
        return userRepository.getByUserName(userFromDirectory.getUsername())
            .filter(User::isExternal)
            .map(u -> updateUserFromUserDirectory(u, userFromDirectory))
            .orElseGet(() -> Tuple.of(
                createUserFromUserDirectory(userFromDirectory), SavingEntityResult.CREATED));
    }

    private Tuple2<User, SavingEntityResult> updateUserFromUserDirectory(User user,
                                                                         UserFromDirectory userFromDirectory) {
        // Unchanged data returns UNMODIFIED and skips both the lock and the write.
        if (!isModified(user, userFromDirectory)) {
            return Tuple.of(user, SavingEntityResult.UNMODIFIED);
        }
        try {
            user.setFirstName(userFromDirectory.getFirstName());
            user.setLastName(userFromDirectory.getLastName());
            user.setUpdatedAt(Instant.now());
            withLock(() -> {
                // A changed email is checked for uniqueness and set under the lock, and then the
                // whole user is written in the same step.
                if (!userFromDirectory.getEmail().equalsIgnoreCase(user.getEmail())) {
                    checkEmailIsUnique(userFromDirectory.getEmail());
                    user.setEmail(userFromDirectory.getEmail());
                }
                userRepository.updateUserIdentity(user);
            });
            return Tuple.of(user, SavingEntityResult.UPDATED);
        } catch (UniqueConstraintsViolationException e) {
            log.error("Update of external user from LDAP synchronization failed", e);
            throw new LdapSyncException(Messages.constructLdapSyncExceptionError(e.getMessage()));
        }
    }

    /**
     * External users keep the name and email taken from the directory; company, the personal-data
     * role value (distinct from UserRole) and the update time change for every user.
     */
    void changeUserPersonalInfo(UserPersonalDataRepresentation personalData,
                                        User existingUser) {
        if (!existingUser.isExternal()) {
            existingUser.setFirstName(personalData.getFirstName());
            existingUser.setLastName(personalData.getLastName());
            existingUser.setEmail(personalData.getEmail());
        }
        existingUser.setCompany(personalData.getCompany());
        existingUser.setRole(personalData.getRole());
        existingUser.setUpdatedAt(Instant.now());
    }

    private LoginResult issueLoginResult(User existingUser) {
        // The same id names the signed token and the stored token record, which ties the two
        // together.
        String tokenId = idGenerator.generate();
        String authToken = generateToken(existingUser, tokenId);
        // Recorded only after the token is stored, so a disabled user never gets a login time.
        recordLastLogin(existingUser.getUniqueId());
        return new LoginResult(existingUser.getUniqueId(), authToken, tokenId);
    }

    private void recordLastLogin(String userId) {
        try {
            // A failure here is only logged; the login still succeeds.
            userRepository.updateLastLoginAt(userId, Instant.now());
        } catch (PersistenceException e) {
            log.warn("Unable to record the last login date for user '{}'.", userId, e);
        }
    }


    private String generateToken(User existingUser, String tokenId) {
        verifyUserIsEnabled(existingUser.isEnabled());

        // For a lifetime of 8 hours and a local time of 10:00 the expiry is 18:00; the same expiry
        // goes into the signed token and the stored record.
        var expirationDate = LocalDateTime.now().plus(accessTokenLifetime);
        String authToken = jwtService.generateAuthToken(tokenId, existingUser.getUniqueId(), expirationDate);
        // The record is stored after the signed token is built, using the same token id, user id
        // and expiry.
        accessTokenRepository.saveToken(
            new AccessToken(tokenId, existingUser.getUniqueId(), expirationDate, false)
        );

        return authToken;
    }

    private boolean isMarkedAsDeleted(String username) {
        // Decides only whether a new external user starts enabled.
        return userRepository.isMarkedAsDeletedByUsername(username);
    }

    private UserRepresentation createUser(User user, SeatsLimitExceededStrategy seatsLimitExceededStrategy) {

        String userId = user.getUniqueId();
        String username = user.getUsername();
        // Both uniqueness checks, the seat check and the insert run as one locked step, so two
        // concurrent creations under this lock cannot both pass the checks for the same username
        // or email.
        withLock(() -> {
            checkUsernameIsUnique(username);
            checkEmailIsUnique(user.getEmail());

            // Disabled users take no seat and skip the check. With DISABLE a full seat count
            // switches the user off, and it is then stored disabled.
            if (user.isEnabled())
                checkSeatsLimit(user, seatsLimitExceededStrategy);

            userRepository.createUserIdentity(user);
        });

        log.info("User {} was successfully registered.", username);

        UserRepresentation userRepresentation = userMapper.toRepresentation(user);
        // The event is published after the lock is released. Its enabled and disabled counts are
        // read after the insert, so they include this user. A directory login runs as nobody: the
        // user registers itself.
        events.publish(new UserRegisteredEvent(userId, username, userRepresentation.getUserRole(), user.getEmail(),
            userClientService.currentUserId().orElse(userId),
            userRepository.numberOfEnabledUsers(),
            userRepository.numberOfDisabledUsers()));

        return userRepresentation;
    }

    private void withLock(Runnable r) {
        // Adapts a Runnable to the Supplier form so both share one lock-and-release path.
        withLock(() -> {
            r.run();
            return null;
        });
    }

    private <T> T withLock(Supplier<T> s) {
        lock.lock();
        // The unlock in finally releases the lock when the action throws, such as on a uniqueness
        // failure.
        try {
            return s.get();
        } finally {
            lock.unlock();
        }
    }

    private User createUserFromUserDirectory(UserFromDirectory userFromDirectory) {
        try {
            // Directory sync surfaces every creation failure as LdapSyncException, the same type
            // used by the update path.
            return createExternalUser(userFromDirectory.getUsername(), userFromDirectory.getFirstName(),
                    userFromDirectory.getLastName(), userFromDirectory.getEmail());
        } catch (UniqueConstraintsViolationException | OperationNotAllowedException e) {
            log.error("Creation of external user from LDAP synchronization failed", e);
            throw new LdapSyncException(Messages.constructLdapSyncExceptionError(e.getMessage()));
        }
    }

    private void checkSeatsLimit(User user, SeatsLimitExceededStrategy seatsLimitExceededStrategy) {
        // The answer comes from the license manager at the time of the call; this method keeps no
        // count of its own.
        boolean newUserAllowed = licenseLimitManager.canUse(SeatLicenseLimit.INSTANCE);
        if (!newUserAllowed) {
            if (seatsLimitExceededStrategy == SeatsLimitExceededStrategy.THROW) {
                throw new OperationNotAllowedException(
                    "You have reached your seat limit. Consider purchasing more seats.");
            } else if (seatsLimitExceededStrategy == SeatsLimitExceededStrategy.DISABLE) {
                user.setEnabled(false);
            }
        }
    }

    private void checkEmailIsUnique(String email) {
        // Any stored user with the email fails the check, the one being updated included, which is
        // why callers compare with the current value first.
        if (userRepository.getByEmail(email).isPresent()) {
            throw new UniqueConstraintsViolationException(Messages.constructErrorUserWithEmailAlreadyExist(email));
        }
    }

    private static void checkUpgradingConsumer(UserRole originalRole) {
        // Rejects every role change away from CONSUMER, as callers invoke this only when the role
        // actually changed.
        if (originalRole == UserRole.CONSUMER) {
            throw new OperationNotAllowedException(
                "Consumers cannot be upgraded to any role with more permissions");
        }
    }

    private void checkUsernameIsUnique(String username) {
        // Like the email check, this matches the user being changed too, so callers skip it when
        // the username is unchanged.
        if (userRepository.getByUserName(username).isPresent()) {
            throw new UniqueConstraintsViolationException(
                Messages.constructErrorUserWithUsernameAlreadyExist(username));
        }
    }

    private User existingUser(String username) {
        return userRepository.getByUserName(username).orElseThrow(
            () -> UserDoesNotExistException.userWithUsernameDoesNotExist(username));
    }

    private static boolean isModified(User user, UserFromDirectory userFromDirectory) {
        // Names are compared case-sensitively but email case-insensitively, so a directory email
        // differing only in case yields UNMODIFIED and the stored casing stays.
        return !user.getFirstName().equals(userFromDirectory.getFirstName()) ||
            !user.getLastName().equals(userFromDirectory.getLastName()) ||
            !user.getEmail().equalsIgnoreCase(userFromDirectory.getEmail());
    }

    private static void checkIsRootAdmin(UserRepresentation loggedInUser, UserRepresentation updateInfo,
                                         User existingUser) {
        String existingUserId = existingUser.getUniqueId();
        // Only the super user may modify the super user; the id is compared as a plain string.
        if (!Objects.equals(loggedInUser.getUniqueId(), "da7re4af-1aad-182a-a8be-b3e75hr59ed1")
            && Objects.equals(existingUserId, "da7re4af-1aad-182a-a8be-b3e75hr59ed1")) {
            throw new PermissionDeniedException("Super user cannot be modified");
        }
        // This holds even when the super user edits itself: an update without the admin flag is
        // rejected.
        if (Objects.equals(existingUserId, "da7re4af-1aad-182a-a8be-b3e75hr59ed1")) {
            if (!updateInfo.isAdmin()) {
                throw new UserManagementException("Cannot revoke Admin role from Super user");
            }
        }
    }

    /**
     * Builds an external, confirmed user with the USER role and no password set here.
     */
    private User createExternalUser(String username, String firstName, String lastName, String email) {
        User user = new User();
        user.setUniqueId(idGenerator.generate());
        user.setUsername(username);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(email);
        // A username marked as deleted comes back disabled and so takes no seat.
        user.setEnabled(!isMarkedAsDeleted(username));
        user.setCreatedAt(Instant.now());
        user.setUpdatedAt(Instant.now());
        user.setUserRole(UserRole.USER);
        user.setExternal(true);
        user.setUserStatus(UserStatus.CONFIRMED);

        // DISABLE turns a seat overflow into a disabled user rather than a failure, and the
        // returned object reflects that.
        createUser(user, SeatsLimitExceededStrategy.DISABLE);
        return user;
    }

    private User authenticateAsLocalUser(String username, String password, boolean isOauthEnabled) {
        log.info("Authenticating user '{}' through local database.", username);
        // With OAuth enabled only ADMIN users may use a password here; with it off any role may.
        return userRepository.getByUserName(username)
            .filter(it -> it.getUserRole().equals(UserRole.ADMIN) || !isOauthEnabled)
            .filter(u -> !u.isExternal() && encryptionService.passwordsMatch(u.getEncryptedPassword(), password))
            .orElseThrow(() -> {
                log.error("Unable to authenticate user '{}' in the local database", username);
                return new LoginException("Invalid credentials");
            });
    }

    /**
     * Fails the login with a message telling the user the account is deactivated.
     */
    private static void verifyUserIsEnabled(boolean enabled) {
        if (!enabled) {
            throw new LoginException("Your account has been deactivated. Please contact administrator.");
        }
    }

    /**
     * Fails with UserDoesNotExistException naming the id, so callers need no empty-result
     * handling.
     */
    private User existingUserById(String userId) {
        return userRepository.getByUserId(userId)
            .orElseThrow(() -> UserDoesNotExistException.userWithIdDoesNotExist(userId));
    }
}
