/*
 * Recursive mutable bean. Each entry's children list starts empty, so a no-argument leaf holds an
 * empty list, not null.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An entry of a connection filter: the object's title (a connection id at the top) and the entries under it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterEntryDescriptorRepresentation {
    private String title;
    private List<FilterEntryDescriptorRepresentation> children = new ArrayList<>();
}
