/*
 * Paging request with Lombok getters; both fields are boxed or nullable, so each may be absent.
 */
package com.quabevel.pro.externalfs.api.representations;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One page of a listing: at most pageSize objects after the path startAfter (none: from the start).
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExternalFileSystemPaginationPropertiesRepresentation {
    @Nullable
    private Integer pageSize;
    @Nullable
    private String startAfter;
}
