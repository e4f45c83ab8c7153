/*
 * Turns a multipart upload into one call on the object-store browser service: the base class hands
 * consume the form fields and the file stream, and consume builds the upload request from the
 * fields and passes both on.
 */
package com.quabevel.pro.objectstore.browser.infrastructure.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.servlet.AbstractFileImportServlet;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadRequestRepresentation;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * POST /api/objectstore/browser/upload: multipart fields connectionId, rootDirectory, path and
 * name, then the part "file", stored in this process as it is read.
 */
public class LocalObjectStoreUploadServlet extends AbstractFileImportServlet {

    /**
     * Receives every upload; the servlet keeps no other state.
     */
    private final ObjectStoreBrowserService browserService;

    @Inject
    public LocalObjectStoreUploadServlet(ObjectMapper objectMapper, ExceptionReportingService exceptionReportingService,
                                         ObjectStoreBrowserService browserService) {
        super(objectMapper, exceptionReportingService);
        this.browserService = browserService;
    }

    @Override
    protected void consume(Map<String, String> fields, @Nullable InputStream file) {
        // A missing path is sent as the empty string while other missing fields go as null, and
        // the stream goes through checkFileIsNotNull before the service sees it.
        browserService.uploadObject(new ObjectStoreUploadRequestRepresentation(fields.get("connectionId"),
                fields.get("rootDirectory"), fields.getOrDefault("path", ""), fields.get("name")), checkFileIsNotNull(file));
    }
}
