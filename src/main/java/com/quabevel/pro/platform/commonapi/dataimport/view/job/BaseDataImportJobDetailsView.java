/*
 * Reads the job details part of the import form from one resource path each time it is asked.
 */
package com.quabevel.pro.platform.commonapi.dataimport.view.job;

import com.quabevel.pro.platform.commonapi.dataimport.view.BaseDataImportView;

/** The job details part of the import form, defined by a JSON resource. */
public class BaseDataImportJobDetailsView {
    private final String definitionPath;

    public BaseDataImportJobDetailsView(String definitionPath) {
        this.definitionPath = definitionPath;
    }

    /**
     * Nothing is cached: each call reads the resource again and throws IllegalStateException if it
     * is missing.
     */
    public String getDefinition() {
        return BaseDataImportView.readDefinition(definitionPath);
    }
}
