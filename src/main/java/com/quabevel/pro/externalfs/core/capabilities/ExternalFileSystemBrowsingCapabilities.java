/*
 * Browsing limits a file system reports in its info; both stores here report paginated listings of
 * 100 objects.
 */
package com.quabevel.pro.externalfs.core.capabilities;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether listings come in pages, and how many objects a page holds.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ExternalFileSystemBrowsingCapabilities {
    private boolean paginationSupported;
    private int pageSize;
}
