package com.quabevel.pro.catalog.api.representations;

import javax.annotation.Nullable;

/**
 * A resolved project dependency; {@code publishedProjectId} is absent when it does not
 * resolve to a published package.
 */
public record ResolvedProjectDependency(ProjectRepresentation project, @Nullable String publishedProjectId) {
}
