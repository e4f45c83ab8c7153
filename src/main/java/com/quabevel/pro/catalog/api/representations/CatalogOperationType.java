/*
 * Single-constant enum, so USER is the only cause a change can name.
 */
package com.quabevel.pro.catalog.api.representations;

/** Who caused a content change. */
public enum CatalogOperationType {
    USER
}
