/*
 * Serves the table configuration part of the import form by reading its resource path anew on
 * every call.
 */
package com.quabevel.pro.platform.commonapi.dataimport.view.table.editor;

import com.quabevel.pro.platform.commonapi.dataimport.view.BaseDataImportView;

/** The table configuration part of the import form, defined by a JSON resource. */
public class BaseDataImportTableConfigurationEditorView {
    private final String definitionPath;

    public BaseDataImportTableConfigurationEditorView(String definitionPath) {
        this.definitionPath = definitionPath;
    }

    /**
     * Throws IllegalStateException if the path names no resource.
     */
    public String getDefinition() {
        return BaseDataImportView.readDefinition(definitionPath);
    }
}
