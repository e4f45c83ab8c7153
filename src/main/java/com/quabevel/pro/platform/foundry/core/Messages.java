/*
 * Holds the user-facing error texts for the Foundry platform: one fixed prompt and three messages
 * formatted from their arguments.
 */
package com.quabevel.pro.platform.foundry.core;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;

public final class Messages {
  /**
   * Prompt used when more than one Space exists, because a Project name alone cannot pick the
   * Space.
   */
  public static final String SELECT_SPACE_TO_LIST_PROJECTS =
      "Select a Space to list its Projects. This enrollment has more than one Space, "
          + "and a project name alone does not identify which Space it belongs to.";

  /**
   * Private constructor, so this holder of static messages is never instantiated.
   */
  private Messages() {
  }

  public static String getDriverClassMismatchMessage(
      FoundryConnectionType connectionType, String expectedClassName, String actualClassName) {
    // Fills in the connection type, the expected driver class and the bound driver's class, in
    // that order.
    return ("The connection's driver does not match the selected Connection Type %s: "
        + "expected the driver class %s but the bound driver entry provides %s. "
        + "Select the matching driver for the connection or switch the Connection Type.")
        .formatted(connectionType, expectedClassName, actualClassName);
  }

  public static String getUnexpectedProjectIdentifierMessage(String projectPath) {
    return "Unexpected Foundry project identifier \"%s\": expected the two-segment /Space/Project form"
        .formatted(projectPath);
  }

  public static String getUnexpectedProjectFqnMessage(DbObjectFqn fqn) {
    return "Unexpected Foundry FQN %s: expected it to start with a space and a project component"
        .formatted(fqn);
  }
}
