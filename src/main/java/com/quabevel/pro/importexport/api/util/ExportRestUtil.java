/*
 * Builds the JAX-RS download response for an export, with the exporter's stream as the body and a
 * timestamped file name in the headers.
 */
package com.quabevel.pro.importexport.api.util;

import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;

/**
 * Answers an export request with the package as a download named "prefix_yyyyMMdd_HHmmss.json".
 */
public final class ExportRestUtil {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private ExportRestUtil() {
    }

    public static Response export(ExportRequestRepresentation request,
                                  Function<ExportRequestRepresentation, InputStream> exporter, String fileNamePrefix) {
        // Uses the server's local clock and default time zone; prefix connections gives
        // connections_, eight date digits, an underscore, six time digits and .json.
        var fileName = "%s_%s.json".formatted(fileNamePrefix, LocalDateTime.now().format(TIMESTAMP));
        // Exposing Content-Disposition lets cross-origin browser scripts read the file name from
        // the response.
        return Response.ok(exporter.apply(request), MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Content-Disposition", "attachment; filename=" + fileName)
                .header("Access-Control-Expose-Headers", "Content-Disposition")
                .build();
    }
}
