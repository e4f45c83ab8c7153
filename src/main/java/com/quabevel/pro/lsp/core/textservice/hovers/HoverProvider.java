/*
 * Contract for a single hover source that is asked by priority.
 */
package com.quabevel.pro.lsp.core.textservice.hovers;

import com.quabevel.pro.lsp.core.documentservice.Document;

import java.util.Optional;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.Position;

/** One source of hover text; the language server asks them by ascending priority and takes the first answer. */
public interface HoverProvider {
    /**
     * Empty when this source has nothing at the position, so the next provider is asked.
     */
    Optional<Hover> provideHover(Document document, Position position);

    Integer getPriority();
}
