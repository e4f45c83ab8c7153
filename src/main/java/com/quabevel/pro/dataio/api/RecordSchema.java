package com.quabevel.pro.dataio.api;

import java.util.List;

/**
 * The columns of a stream of records, in order.
 */
public record RecordSchema(List<RecordSchemaColumn> columns) {
}
