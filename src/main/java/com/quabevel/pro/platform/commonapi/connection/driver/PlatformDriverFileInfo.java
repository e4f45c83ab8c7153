package com.quabevel.pro.platform.commonapi.connection.driver;

/**
 * Where a file of a provided driver comes from; each kind has its own fetcher.
 */
public abstract class PlatformDriverFileInfo {
}
