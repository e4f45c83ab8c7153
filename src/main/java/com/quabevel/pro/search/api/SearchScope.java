/*
 * DISCOVERY, the only scope, is the one discoverySearch sets on every request.
 */
package com.quabevel.pro.search.api;

/** Where a search is run from; a provider takes part only in the scopes it lists. */
public enum SearchScope {
    DISCOVERY
}
