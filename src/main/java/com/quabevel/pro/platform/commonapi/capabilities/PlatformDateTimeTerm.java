package com.quabevel.pro.platform.commonapi.capabilities;

/**
 * A term of the platform's date-time formats, for example "%Y", with what it stands for.
 */
public record PlatformDateTimeTerm(String term, String description, DefinitionType type) {
}
