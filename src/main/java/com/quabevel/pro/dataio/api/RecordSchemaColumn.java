/*
 * Pairs a column's written value type with its optional source type.
 */
package com.quabevel.pro.dataio.api;

import javax.annotation.Nullable;

public record RecordSchemaColumn(RecordValueType valueType, @Nullable SourceDataType sourceDataType) {
}
