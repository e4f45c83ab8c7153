/*
 * Response of a preview, generic in its entry type T so each caller chooses how one change is
 * described.
 */
package com.quabevel.pro.importexport.api.representation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What importing the package would change, one entry a connection.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreviewImportResponseRepresentation<T> {
    private List<T> changes;
}
