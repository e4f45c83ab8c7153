/*
 * Immutable value holding the URL a driver jar is downloaded from; two instances are equal exactly
 * when their URLs are equal.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A driver jar downloaded from a URL.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public class PlatformDriverUrlFileInfo extends PlatformDriverFileInfo {
    private final String url;

    public PlatformDriverUrlFileInfo(String url) {
        this.url = url;
    }
}
