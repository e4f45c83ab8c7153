/*
 * Immutable builder-made value; a boxed Integer lets a limit stay null.
 */
package com.quabevel.pro.platform.commonapi;

import lombok.Builder;
import lombok.Value;

/**
 * Limits of a platform; an unset limit is null.
 */
@Value
@Builder
public class PlatformLimits {
    Integer maxTableNameLength;
}
