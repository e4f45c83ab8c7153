/*
 * Wraps an optional PlatformInfo and exposes its platform id. The constructor is private, so
 * create is the only way to build one.
 */
package com.quabevel.script.api.execution.sql;

import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.PlatformInfo;

import java.util.Optional;

import javax.annotation.Nullable;

/** The platform a script runs against, as the runtime sees it: none when no connection is chosen. */
public final class PlatformPluginPlatformServiceAdapter {
    @Nullable
    private final PlatformInfo platformInfo;

    private PlatformPluginPlatformServiceAdapter(@Nullable PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    /**
     * The registry argument is not kept; only the platform info decides what platformId returns.
     */
    public static PlatformPluginPlatformServiceAdapter create(@Nullable PlatformRegistry platformRegistry,
                                                              @Nullable PlatformInfo platformInfo) {
        return new PlatformPluginPlatformServiceAdapter(platformInfo);
    }

    /** The platform id (e.g. "MySQL"), empty without a platform. */
    public Optional<String> platformId() {
        // A null info gives an empty Optional instead of a NullPointerException.
        return Optional.ofNullable(platformInfo).map(p -> p.getPlatform().getId());
    }
}
