package com.quabevel.pro.catalog.api.representations;

import javax.annotation.Nullable;

/**
 * A project dependency as declared, with an optional {@code version} and an optional {@code path}.
 */
public record DeclaredProjectDependency(String name,
                                        @Nullable String version,
                                        @Nullable String path,
                                        String projectId) {
}
