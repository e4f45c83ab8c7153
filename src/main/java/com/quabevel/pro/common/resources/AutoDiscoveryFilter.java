/*
 * Lets modules contribute servlet filters without editing application setup.
 */
package com.quabevel.pro.common.resources;

import jakarta.servlet.Filter;

import java.util.Collection;

/**
 * A servlet filter that a module adds to the AutoDiscoveryFilter set; the application maps it to
 * its URL patterns for plain requests.
 */
public interface AutoDiscoveryFilter extends Filter {

    String name();

    /**
     * The URL patterns the filter is mapped to.
     */
    Collection<String> urlPatterns();
}
