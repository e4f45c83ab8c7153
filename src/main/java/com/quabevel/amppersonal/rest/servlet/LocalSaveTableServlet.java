/*
 * Receives one chunk of rows for a save-dataset session. It passes the session id, the chunk's
 * stream and the last-chunk flag to SaveDatasetApplicationService.
 */
package com.quabevel.amppersonal.rest.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.servlet.AbstractFileImportServlet;
import com.quabevel.pro.savedataset.api.SaveDatasetApplicationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * POST /api/save-table: multipart fields sessionId (from the save-dataset RPC start_create) and
 * isLast, then the part "file" with a chunk of rows as a JSON array of arrays.
 */
public class LocalSaveTableServlet extends AbstractFileImportServlet {

    private final SaveDatasetApplicationService saveDatasetApplicationService;

    @Inject
    public LocalSaveTableServlet(ObjectMapper objectMapper, ExceptionReportingService exceptionReportingService,
                                 SaveDatasetApplicationService saveDatasetApplicationService) {
        super(objectMapper, "file", "Save table", exceptionReportingService);
        this.saveDatasetApplicationService = saveDatasetApplicationService;
    }

    @Override
    protected void consume(Map<String, String> fields, @Nullable InputStream file) {
        // The file part is required. isLast is true only for "true", in any case, so a missing or
        // misspelt field counts as a chunk that is not the last.
        saveDatasetApplicationService.saveRows(fields.get("sessionId"), checkFileIsNotNull(file),
                Boolean.parseBoolean(fields.get("isLast")));
    }
}
