/*
 * Immutable through Lombok @Value: fields are private final, with getters and an all-args
 * constructor. Property values are untyped until the mapper turns them into text.
 */
package com.quabevel.pro.objectstore.browser.core.model;

import java.util.Map;

import lombok.Value;

/**
 * A connection as the browser uses it: its platform (a file system type) and its properties.
 */
@Value
public class ObjectStoreConnectionModel {
    String id;
    String platform;
    Map<String, Object> connectionProperties;
}
