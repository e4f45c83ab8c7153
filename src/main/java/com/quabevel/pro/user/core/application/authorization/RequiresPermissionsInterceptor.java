/*
 * Guice AOP interceptor that reads the allowed roles from the invoked method's RequiresPermissions
 * annotation, looks up the current user's role at call time, and either proceeds or throws
 * OperationNotAllowedException before the method body runs.
 */
package com.quabevel.pro.user.core.application.authorization;

import com.quabevel.pro.user.api.CurrentUserProvider;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Provider;

import java.util.Arrays;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Lets a method annotated with RequiresPermissions run only when the current user has one of the
 * roles it lists. A call that runs as no known user has no role and is refused.
 */
public class RequiresPermissionsInterceptor implements MethodInterceptor {

  /** A provider, because the interceptor is bound before the injector that makes the user exists. */
  private final Provider<? extends CurrentUserProvider> currentUserProvider;

  public RequiresPermissionsInterceptor(Provider<? extends CurrentUserProvider> currentUserProvider) {
    this.currentUserProvider = currentUserProvider;
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    // The module's matcher routes only annotated methods here, so the annotation is present.
    UserRoleRepresentation[] roles = invocation.getMethod().getAnnotation(RequiresPermissions.class).roles();
    // Asked anew on every call, so a user switched by doAs is seen.
    UserRoleRepresentation role = currentUserProvider.get().currentUser()
        .map(UserRepresentation::getUserRole)
        .orElse(null);
    // An empty roles list refuses everyone; e.g. roles {ADMIN} lets the local ADMIN through and
    // refuses a CONSUMER.
    if (role == null || !Arrays.asList(roles).contains(role)) {
      throw new OperationNotAllowedException();
    }
    return invocation.proceed();
  }
}
