/*
 * Carries one database object into the search index. The constructor passes the entity id, title,
 * content, description, timestamp and the lower-cased kind id to the base document. It keeps the
 * user, connection, kind and path for the result mapper, and fields() adds the user id as an extra
 * indexed field.
 */
package com.quabevel.pro.platform.search.core;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.index.DocumentFieldType;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

/**
 * A database object in the search index: its name, its kind, its path in the connection's database and, for
 * objects with columns, the columns.
 */
@Getter
public class PlatformDbObjectIndexDocument extends AbstractIndexDocument {

    private final String userId;
    private final String connectionId;
    private final EntityCategory kind;
    /**
     * Unquoted names from the top of the path down to the object itself, in the order the provider
     * builds them.
     */
    private final List<String> path;

    public PlatformDbObjectIndexDocument(final String entityId,
                                         final String title,
                                         final String content,
                                         final String description,
                                         final Instant timestamp,
                                         final String userId,
                                         final String connectionId,
                                         final EntityCategory kind,
                                         final List<String> path) {
        // Lower-casing uses Locale.ROOT, so the kind id comes out the same whatever the default
        // locale is.
        super(entityId, title, content, description, timestamp, kind.getId().toLowerCase(Locale.ROOT));
        this.userId = userId;
        this.connectionId = connectionId;
        this.kind = kind;
        this.path = path;
    }

    @Override
    public Map<String, Field> fields() {
        // The base map is extended in place, and the user id is stored under USER_ID as a KEYWORD
        // field.
        final Map<String, Field> fields = super.fields();
        fields.put(USER_ID, new Field(DocumentFieldType.KEYWORD, userId));
        return fields;
    }
}
