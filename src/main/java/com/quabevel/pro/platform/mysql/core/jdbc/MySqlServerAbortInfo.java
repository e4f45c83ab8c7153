/*
 * Carries getServerInfo's probe result, which getInstance uses to choose thread-aware aborting.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class MySqlServerAbortInfo {
    private final boolean threadIdReadable;
}
