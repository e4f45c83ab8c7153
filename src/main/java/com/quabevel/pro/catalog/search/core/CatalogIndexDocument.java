/*
 * Holds one catalog asset as a search document. Id, name, content, path and timestamp go to the
 * shared base document, and the asset type is added as its own keyword field. The type thus
 * reaches the index twice: lowercased through the base constructor, and with its enum spelling
 * through fields().
 */
package com.quabevel.pro.catalog.search.core;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.index.DocumentFieldType;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Getter;

/** A catalog asset in the search index: its name, content and catalog path, and its asset type. */
@Getter
public class CatalogIndexDocument extends AbstractIndexDocument {
    public static final String ASSET_TYPE = "assetType";

    @Nullable
    private final AssetType assetType;

    public CatalogIndexDocument(final String entityId,
                                final String title,
                                @Nullable final String content,
                                @Nullable final String description,
                                @Nullable final Instant timestamp,
                                @Nullable final AssetType assetType) {
        // Locale.ROOT keeps the lowercasing independent of the server's locale, so a constant
        // spelled QUERY always gives query.
        super(entityId, title, content, description, timestamp,
                assetType == null ? null : assetType.name().toLowerCase(Locale.ROOT));
        this.assetType = assetType;
    }

    @Override
    public Map<String, Field> fields() {
        final Map<String, Field> fields = super.fields();
        // The keyword value is the unchanged enum name, the same spelling CatalogResultMapper
        // reports; a null type stores a null value under assetType.
        fields.put(ASSET_TYPE, new Field(DocumentFieldType.KEYWORD, assetType == null ? null : assetType.name()));
        return fields;
    }
}
