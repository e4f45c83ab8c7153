/*
 * Holds the single shared Platform descriptor that identifies Foundry to the rest of the program.
 */
package com.quabevel.pro.platform.foundry.core;

import com.quabevel.pro.platform.commonapi.Platform;

public final class FoundryPlatform {

  private FoundryPlatform() { }

  public static final Platform FOUNDRY = new Platform("Foundry", "Palantir Foundry");
}
