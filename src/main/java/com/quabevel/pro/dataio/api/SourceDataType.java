package com.quabevel.pro.dataio.api;

import javax.annotation.Nullable;

/**
 * The column's type in the source database; precision is the declared length, when there is one.
 */
public record SourceDataType(@Nullable Long precision) {
}
