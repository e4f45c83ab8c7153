/*
 * Paging request built by the mapper; both fields may be null.
 */
package com.quabevel.pro.externalfs.core.model;

import javax.annotation.Nullable;

import lombok.Value;

@Value
public class PaginationSettings {
    @Nullable
    Integer pageSize;
    @Nullable
    String startAfter;
}
