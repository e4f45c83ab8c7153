/*
 * Builds the import form's JSON by nesting the table editor and job details definitions. Each
 * definition is read from a class-path resource on every call.
 */
package com.quabevel.pro.platform.commonapi.dataimport.view;

import com.quabevel.pro.platform.commonapi.dataimport.view.job.BaseDataImportJobDetailsView;
import com.quabevel.pro.platform.commonapi.dataimport.view.table.editor.BaseDataImportTableConfigurationEditorView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** The import form of a platform: its table editor and its job details, in one JSON object. */
public class BaseDataImportView {
    private final BaseDataImportTableConfigurationEditorView tableConfigurationEditorView;
    private final BaseDataImportJobDetailsView jobDetailsView;

    public BaseDataImportView(BaseDataImportTableConfigurationEditorView tableConfigurationEditorView,
            BaseDataImportJobDetailsView jobDetailsView) {
        this.tableConfigurationEditorView = tableConfigurationEditorView;
        this.jobDetailsView = jobDetailsView;
    }

    /**
     * The parts are inserted raw, not quoted, so each resource must itself hold a JSON value; both
     * resources are read again on each call.
     */
    public String getDefinition() {
        return "{\"table_editor\": %s, \"job_details\": %s}"
                .formatted(tableConfigurationEditorView.getDefinition(), jobDetailsView.getDefinition());
    }

    /** Reads a UTF-8 resource of the class path. */
    public static String readDefinition(String resourcePath) {
        // The path is resolved from the class loader's root, so it takes no leading slash;
        // try-with-resources closes the stream.
        try (InputStream in = BaseDataImportView.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                // A missing resource fails when it is first read, not when the view is built.
                throw new IllegalStateException("Resource not found: " + resourcePath);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped so that callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
