/*
 * Builds an injector from ProUserApiModule alone and calls RequiresPermissions methods as the
 * module's local user. The admin-only method runs while the user-only one is refused. A doAs under
 * an unknown user id is refused, and afterward the local identity is back in force.
 */
package com.quabevel.pro.user.di;

import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.jupiter.api.Test;

class ProUserApiModuleTest {

  public static class Guarded {
    @RequiresPermissions(roles = ADMIN)
    public String adminOnly() {
      return "done";
    }

    @RequiresPermissions(roles = USER)
    public String userOnly() {
      return "done";
    }
  }

  private final Injector injector = Guice.createInjector(new ProUserApiModule());
  /**
   * Taken from the injector rather than constructed, so whatever the module applies to
   * RequiresPermissions methods takes effect.
   */
  private final Guarded guarded = injector.getInstance(Guarded.class);
  private final UserClientService users = injector.getInstance(UserClientService.class);

  @Test
  void localAdminPassesAdminMethodsOnly() {
    assertEquals("done", guarded.adminOnly());
    assertThrows(OperationNotAllowedException.class, guarded::userOnly);
  }

  @Test
  void callAsAnUnknownUserIsRefusedAndTheLocalUserComesBack() {
    assertThrows(OperationNotAllowedException.class, () -> users.doAs("someone-else", guarded::adminOnly));

    // Succeeding again after the refused doAs shows the caller's identity was restored.
    assertEquals("done", guarded.adminOnly());
  }
}
