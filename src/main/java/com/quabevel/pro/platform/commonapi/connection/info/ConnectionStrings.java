/*
 * Immutable description and list of full URLs, as filled by getConnectionStrings.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import java.util.List;

import lombok.Value;

/**
 * Connection strings as users copy them into other tools.
 */
@Value
public class ConnectionStrings {
    String description;
    List<String> strings;
}
