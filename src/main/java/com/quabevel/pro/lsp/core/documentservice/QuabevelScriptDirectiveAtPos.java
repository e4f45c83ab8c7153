package com.quabevel.pro.lsp.core.documentservice;

import org.eclipse.lsp4j.Range;

/** A script directive at the start of a line, for example {@code #+import}, and where it stands. */
public record QuabevelScriptDirectiveAtPos(String directive, Range range) {
}
