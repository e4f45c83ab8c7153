package com.quabevel.pro.lsp.core.documentservice;

import org.eclipse.lsp4j.Range;

/** A catalog path written in a document, for example {@code @Personal/lib/utils}, and where it stands. */
public record CatalogFqnAtPos(String fqn, Range range) {
}
