/*
 * Request body naming, by packageFileId, the uploaded package whose changes should be previewed.
 */
package com.quabevel.pro.importexport.api.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreviewImportRequestRepresentation {
    private String packageFileId;
}
