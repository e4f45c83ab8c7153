package com.quabevel.pro.driver.api;

/** A driver version a platform offers for download; downloaded once its files are stored. */
public record ProvidedDriverRepresentation(String id,
                                           String platform,
                                           String version,
                                           String className,
                                           boolean downloaded) {
}
