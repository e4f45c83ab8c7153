/*
 * Holds the single shared Db2 platform constant; the class cannot be instantiated.
 */
package com.quabevel.pro.db2;

import com.quabevel.pro.platform.commonapi.Platform;

public final class Db2Platform {

    public static final Platform DB2 = new Platform("Db2", "Db2");

    private Db2Platform() {
    }
}
