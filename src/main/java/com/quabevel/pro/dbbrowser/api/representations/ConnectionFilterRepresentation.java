/*
 * Mutable bean with Lombok accessors and constructors. The filter list starts empty, so a
 * no-argument instance holds no null list unless one is set.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A connection filter as the client sees it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionFilterRepresentation {
    private String id;
    private String name;
    private boolean applied;
    private List<FilterEntryDescriptorRepresentation> filters = new ArrayList<>();
}
