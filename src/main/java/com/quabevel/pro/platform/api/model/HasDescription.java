/*
 * Marks an object that exposes a description text.
 */
package com.quabevel.pro.platform.api.model;

public interface HasDescription {
    String getDescription();
}
