/*
 * Mutable, recursive node of a connection filter's tree, with Lombok accessors and both
 * constructors; entries nest to any depth through children.
 */
package com.quabevel.pro.dbbrowser.core.domain.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of a connection filter: an object shown by its title, with the entries chosen under it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterEntryDescriptor {
    private String title;
    private List<FilterEntryDescriptor> children = new ArrayList<>();
}
