package com.quabevel.pro.dbbrowser.api.representations.result.scripts;

/** The encoding of one result stream. */
public enum QueryOutputType {
    /** Arrow IPC stream: a schema message, record batches and the end-of-stream marker. */
    ARROW,
    /** {@code {"result": {"columns": [{"name", "type"}], "data": [[...]], "limit_reached": bool}}} */
    JSON
}
