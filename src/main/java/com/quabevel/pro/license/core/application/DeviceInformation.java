/*
 * Supplies the host name and operating-system text that go into a device activation request; the
 * private no-argument constructor leaves only the static methods.
 */
package com.quabevel.pro.license.core.application;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Describes this machine to the licence server when a licence is activated on it.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class DeviceInformation {

    static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // the activation still names the device, if only by the loopback name
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /**
     * Joins os.name and os.version with a single space between them.
     */
    static String getOperatingSystem() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
}
