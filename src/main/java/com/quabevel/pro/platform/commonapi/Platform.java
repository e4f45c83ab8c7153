/*
 * An immutable Lombok value that pairs a platform id with its display name.
 */
package com.quabevel.pro.platform.commonapi;

import lombok.Value;

/**
 * A database platform: its id is the key stored with connections and drivers, the name is shown to users.
 */
@Value
public class Platform {
    String id;
    String name;
}
