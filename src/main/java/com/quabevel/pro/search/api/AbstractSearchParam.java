package com.quabevel.pro.search.api;

/**
 * A criterion that narrows a search beyond its query text. Providers may adjust criteria through
 * {@link SearchProvider#fixCriteria}; this program defines no criteria of its own.
 */
public abstract class AbstractSearchParam {
}
