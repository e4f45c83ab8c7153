/*
 * Bundles a platform's date-time format terms with sample formats for the dateTimeFormat field of
 * PlatformCapabilities.
 */
package com.quabevel.pro.platform.commonapi.capabilities;

import java.util.List;

public record PlatformDateTimeFormatDefinition(List<PlatformDateTimeTerm> terms, List<PlatformDateTimeExample> examples) {
}
