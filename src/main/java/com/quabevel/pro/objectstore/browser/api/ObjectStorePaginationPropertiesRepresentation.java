/*
 * Lombok holder of paging input; both fields are nullable and are copied unchanged into the
 * file-system pagination type.
 */
package com.quabevel.pro.objectstore.browser.api;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * At most pageSize objects, after the path startAfter (the last one of the previous page).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorePaginationPropertiesRepresentation {
    @Nullable
    private Integer pageSize;
    @Nullable
    private String startAfter;
}
