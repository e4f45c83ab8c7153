/*
 * Holds the PlatformInfo of one platform; the constructor is private, so forPlatform is the only
 * way to build one.
 */
package com.quabevel.script.api.execution.sql;

import com.quabevel.pro.platform.commonapi.PlatformInfo;

/** Checks :query_tags of code blocks against what the platform can tag statements with. */
public final class PlatformPluginQueryTagsValidatorAdapter {
    private final PlatformInfo platformInfo;

    private PlatformPluginQueryTagsValidatorAdapter(PlatformInfo platformInfo) {
        this.platformInfo = platformInfo;
    }

    /**
     * Unlike the platform service adapter, the info here is not marked nullable.
     */
    public static PlatformPluginQueryTagsValidatorAdapter forPlatform(PlatformInfo platformInfo) {
        return new PlatformPluginQueryTagsValidatorAdapter(platformInfo);
    }
}
