/*
 * Intercepts annotated method calls and lets them proceed only when the caller's role is one of
 * the roles listed on RequiresPermissions. The current role comes from AuthorizationService; a
 * mismatch throws OperationNotAllowedException before the target method runs.
 */
package com.quabevel.team.user.core.application.authorization;

import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class AuthorizationWrapper implements MethodInterceptor {
    @Inject private AuthorizationService authorizationService;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        RequiresPermissions requiresPermissions =
                invocation.getMethod().getAnnotation(RequiresPermissions.class);
        // A call that reaches this interceptor without the annotation is rejected outright instead
        // of being let through.
        if (requiresPermissions == null) {
            throw new OperationNotAllowedException("Permissions check failed");
        }

        checkPermission(requiresPermissions);

        return invocation.proceed();
    }

    private void checkPermission(RequiresPermissions requiresPermissions) {
        UserRoleRepresentation[] roles = requiresPermissions.roles();
        UserRoleRepresentation userRole = authorizationService.userRole();
        // Equality is called on each listed role, so a null user role from AuthorizationService
        // never matches and falls through to the exception.
        for (UserRoleRepresentation role : roles) {
            if (role.equals(userRole)) {
                return;
            }
        }
        throw new OperationNotAllowedException();
    }
}
