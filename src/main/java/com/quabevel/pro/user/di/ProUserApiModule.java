/*
 * Guice module wiring the personal edition's user side: one shared ProUserClientService behind
 * both user interfaces, a stateless group service, and a method interceptor for role checks.
 */
package com.quabevel.pro.user.di;

import com.quabevel.pro.user.api.CurrentUserProvider;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.core.application.ProGroupService;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.pro.user.core.application.authorization.RequiresPermissionsInterceptor;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.matcher.Matchers;

/**
 * The user services of the personal edition: its one local user, no groups, and the role check of
 * RequiresPermissions. It binds the same keys as the team edition's user module, so a program
 * installs one of the two.
 */
public class ProUserApiModule extends AbstractModule {

  @Override
  protected void configure() {
    // Binding the concrete class as a singleton makes both interface bindings below resolve to one
    // shared instance.
    bind(ProUserClientService.class).in(Scopes.SINGLETON);
    bind(UserClientService.class).to(ProUserClientService.class);
    // The interceptor reaches the user through this key with getProvider, which resolves only once
    // the injector exists, so it uses the same singleton.
    bind(CurrentUserProvider.class).to(ProUserClientService.class);
    // Scoped on the interface binding; one stateless instance serves every caller.
    bind(GroupService.class).to(ProGroupService.class).in(Scopes.SINGLETON);

    // Applies to the annotated methods of objects Guice constructs; the methods must be
    // overridable.
    bindInterceptor(Matchers.any(), Matchers.annotatedWith(RequiresPermissions.class),
        new RequiresPermissionsInterceptor(getProvider(CurrentUserProvider.class)));
  }
}
