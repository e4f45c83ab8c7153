package com.quabevel.core.lineage.api;

import javax.annotation.Nullable;

/**
 * Locates the source code behind a lineage item.
 *
 * <p>Every field is optional, because how much is known varies with what the provider can see.
 *
 * @param assetId    opaque id of the file or code artifact that contains the code, or {@code null}
 * @param path       best-effort display path (may be absent).
 * @param line       1-based start line.
 * @param column     1-based start column.
 * @param byteOffset 0-based byte offset.
 */
public record LineageLocation(@Nullable String assetId, @Nullable String path, @Nullable Integer line, @Nullable Integer column,
    @Nullable Long byteOffset) {
}
