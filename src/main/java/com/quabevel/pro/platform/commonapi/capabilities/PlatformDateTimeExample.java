package com.quabevel.pro.platform.commonapi.capabilities;

import java.util.List;

/**
 * A date-time format with sample values it reads.
 */
public record PlatformDateTimeExample(String format, List<String> examples, DefinitionType type) {
}
