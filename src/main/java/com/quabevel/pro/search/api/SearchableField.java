/*
 * The one-argument constructor gives boost 1.0; LuceneSearchService weights keyword term queries
 * and parsed text fields by the boost.
 */
package com.quabevel.pro.search.api;

import lombok.Value;

/** A document field a provider's documents are searched by, with the weight of a match in it. */
@Value
public class SearchableField {
    private static final float DEFAULT_BOOST = 1.0F;

    String name;
    float boost;

    public SearchableField(final String name) {
        this(name, DEFAULT_BOOST);
    }

    public SearchableField(final String name, final float boost) {
        this.name = name;
        this.boost = boost;
    }
}
