/*
 * One node of a filter tree, whose children are the entries chosen beneath it and start empty. The
 * equals method Lombok generates compares whole subtrees through the lists.
 */
package com.quabevel.core.assistantai.core.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of an assistant filter: an object shown by its title, with the entries chosen under it. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterEntryDescriptor {
    private String title;
    private List<FilterEntryDescriptor> children = new ArrayList<>();
}
