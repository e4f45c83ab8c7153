package com.quabevel.pro.common.resources;

/**
 * Marks a Jersey resource that a module adds to the AutoDiscoveryResource set; the application
 * registers every member of the set.
 */
public interface AutoDiscoveryResource {
}
