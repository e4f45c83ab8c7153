/*
 * Exposes the JSON-RPC calls a caller makes before holding a token, and passes each straight to an
 * application service. The constructor tells AbstractJsonRpcService how to turn domain exceptions
 * into RPC errors: a failed login becomes a forbidden error, and the other listed exceptions
 * become validation errors. The methods add no checks of their own.
 */
package com.quabevel.team.user.infrastructure.rpc;

import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.LoginResult;
import com.quabevel.pro.user.api.UserApplicationService;
import com.quabevel.pro.user.api.exceptions.LoginException;
import com.quabevel.pro.user.api.exceptions.TemporaryTokenInvalidException;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.user.api.exceptions.UserValidationException;
import com.quabevel.pro.validation.ValidationException;
import com.quabevel.team.user.api.LdapSyncException;
import com.quabevel.team.user.api.SuperUserApplicationService;
import com.quabevel.team.user.api.UserPasswordResetApplicationService;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

/**
 * The calls made before the caller has a token: registering the super user, login and password reset. TeamAuthFilter
 * lets this service alone through without one.
 */
@JsonRpcService
public class TeamAuthRpcService extends AbstractJsonRpcService {

    private final SuperUserApplicationService superUserService;
    private final UserApplicationService userService;
    private final UserPasswordResetApplicationService passwordResetService;

    /**
     * Exceptions not listed in the mapping are left to AbstractJsonRpcService. Password-reset
     * token failures and directory-sync failures both reach the client as validation errors.
     */
    @Inject
    public TeamAuthRpcService(final SuperUserApplicationService superUserService,
                              final UserApplicationService userService,
                              final UserPasswordResetApplicationService passwordResetService) {
        // IllegalStateException: the super user is already registered
        super(new RpcExceptionsMappingBuilder()
                .put(LoginException.class, t -> new ForbiddenException(t.getMessage()))
                .put(IllegalStateException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(UserValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(UserDoesNotExistException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(TemporaryTokenInvalidException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(LdapSyncException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.superUserService = superUserService;
        this.userService = userService;
        this.passwordResetService = passwordResetService;
    }

    /**
     * Username and password go unchanged to SuperUserApplicationService; nothing is returned, so
     * the outcome is reported only through exceptions.
     */
    @JsonRpcMethod("register_super_user")
    public void registerSuperUser(@JsonRpcParam("username") final String username,
                                  @JsonRpcParam("password") final String password) {
        superUserService.registerSuperUser(username, password);
    }

    /**
     * A LoginException from the user service becomes ForbiddenException, so bad credentials reach
     * the client as forbidden rather than as a validation error.
     */
    @JsonRpcMethod("login")
    public LoginResult login(@JsonRpcParam("username") final String username,
                             @JsonRpcParam("password") final String password) {
        return userService.login(username, password);
    }

    /**
     * The three reset calls share UserPasswordResetApplicationService: this one takes an email,
     * the other two a token.
     */
    @JsonRpcMethod("request_password_reset")
    public void requestPasswordReset(@JsonRpcParam("email") final String email) {
        passwordResetService.requestPasswordReset(email);
    }

    /**
     * Nothing is returned, so a token counts as accepted when no exception comes back;
     * TemporaryTokenInvalidException, for one, maps to a validation error.
     */
    @JsonRpcMethod("validate_password_reset_token")
    public void validatePasswordResetToken(@JsonRpcParam("token") final String token) {
        passwordResetService.validatePasswordResetToken(token);
    }

    /**
     * Token and new password go together to resetUserPassword, and the password rules are left to
     * the service.
     */
    @JsonRpcMethod("reset_password")
    public void resetPassword(@JsonRpcParam("token") final String token,
                              @JsonRpcParam("password") final String password) {
        passwordResetService.resetUserPassword(token, password);
    }
}
