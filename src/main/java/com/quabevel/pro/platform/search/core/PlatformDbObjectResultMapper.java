/*
 * Adds the connection id, the kind's name and the path list to every hit built from a
 * PlatformDbObjectIndexDocument, under the keys connection_id, kind and path.
 */
package com.quabevel.pro.platform.search.core;

import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;

import java.util.Map;

/** Database object hits also tell the connection, the kind of object and the names of its path. */
public class PlatformDbObjectResultMapper extends SearchResultEntryMapper<PlatformDbObjectIndexDocument> {

    static final String CONNECTION_ID_PROPERTY = "connection_id";
    static final String KIND_PROPERTY = "kind";
    static final String PATH_PROPERTY = "path";

    @Override
    protected Map<String, Object> additionalProperties(final PlatformDbObjectIndexDocument document) {
        // Map.of rejects null values with NullPointerException, so the document must have a
        // connection id, kind and path.
        return Map.of(CONNECTION_ID_PROPERTY, document.getConnectionId(), KIND_PROPERTY, document.getKind().getName(),
                PATH_PROPERTY, document.getPath());
    }
}
