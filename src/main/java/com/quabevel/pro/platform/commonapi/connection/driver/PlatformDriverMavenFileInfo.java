/*
 * Immutable Maven coordinates of a driver jar, created through createBuilder(); equality compares
 * group, artifact and version and ignores the superclass.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A driver jar taken from a Maven repository.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
@Builder(builderMethodName = "createBuilder")
public class PlatformDriverMavenFileInfo extends PlatformDriverFileInfo {
    private final String groupId;
    private final String artifactId;
    private final String version;
}
