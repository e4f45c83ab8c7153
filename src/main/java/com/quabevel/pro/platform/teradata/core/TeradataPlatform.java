/*
 * Holds the single Platform constant that identifies Teradata everywhere in the plug-in.
 */
package com.quabevel.pro.platform.teradata.core;

import com.quabevel.pro.platform.commonapi.Platform;

public final class TeradataPlatform {

    public static final Platform TERADATA = new Platform("Teradata", "Teradata");

    private TeradataPlatform() {
    }
}
