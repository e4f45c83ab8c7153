/*
 * Holds the single shared Platform constant for MySQL; the class has only a private constructor.
 */
package com.quabevel.pro.platform.mysql.core;

import com.quabevel.pro.platform.commonapi.Platform;

public final class MySqlPlatform {

    public static final Platform MYSQL = new Platform("MySQL", "MySQL");

    private MySqlPlatform() {
    }
}
