/*
 * Builds CatalogIndexDocument values from SQL assets and scheduled events. The caller supplies the
 * last-modified time and, for SQL assets, a function from asset id to catalog path, so the mapper
 * itself looks nothing up.
 */
package com.quabevel.pro.catalog.search.core;

import com.quabevel.pro.catalog.api.representations.ScheduledEventRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;

import java.time.Instant;
import java.util.function.Function;

import javax.annotation.Nullable;

/** Turns catalog assets into search documents. */
public class CatalogDocumentMapper {

    /** The description is the asset's catalog path, so that folder names find the assets in them. */
    public CatalogIndexDocument sqlEntityToDocument(final SqlEntityRepresentation sqlEntity,
                                                    @Nullable final Instant lastModified,
                                                    final Function<String, String> fqnById) {
        // fqnById is applied once, to the asset's own id, and its result becomes the description;
        // the asset type passes through as is.
        return new CatalogIndexDocument(sqlEntity.getId(), sqlEntity.getName(), sqlEntity.getContent(),
                fqnById.apply(sqlEntity.getId()), lastModified, sqlEntity.getAssetType());
    }

    public CatalogIndexDocument eventToDocument(final ScheduledEventRepresentation event,
                                                @Nullable final Instant lastModified) {
        // Events get a null description, so no catalog path is indexed for them.
        return new CatalogIndexDocument(event.getId(), event.getName(), event.getContent(), null, lastModified,
                event.getAssetType());
    }
}
