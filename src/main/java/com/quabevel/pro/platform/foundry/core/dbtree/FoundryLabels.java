/*
 * Holds a shared UI label constant; the class cannot be instantiated.
 */
package com.quabevel.pro.platform.foundry.core.dbtree;

public final class FoundryLabels {

    public static final String UI_ENGINE = "Engine";

    private FoundryLabels() {
    }
}
