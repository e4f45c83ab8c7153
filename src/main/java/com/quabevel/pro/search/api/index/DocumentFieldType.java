/*
 * LuceneSearchService indexes TEXT analyzed, KEYWORD stored whole, and DATE as epoch milliseconds.
 */
package com.quabevel.pro.search.api.index;

/** How a document field is indexed: analyzed text, one exact token, or a point in time. */
public enum DocumentFieldType {
    TEXT,
    KEYWORD,
    DATE
}
