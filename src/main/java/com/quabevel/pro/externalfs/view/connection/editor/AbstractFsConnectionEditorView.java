/*
 * Loads a connection editor's JSON form definition once, at construction, and keeps it as UTF-8
 * text. A missing resource fails construction with IllegalStateException, and a read error becomes
 * UncheckedIOException.
 */
package com.quabevel.pro.externalfs.view.connection.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A file system's connection editor: the JSON form definition kept as a resource beside this
 * class, under the path given.
 */
public abstract class AbstractFsConnectionEditorView {

    private final String definition;

    protected AbstractFsConnectionEditorView(String path) {
        // Because the resource is looked up through AbstractFsConnectionEditorView.class, a
        // relative path resolves against this base class's package, not the subclass's.
        try (InputStream stream = AbstractFsConnectionEditorView.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Connection editor definition is missing: " + path);
            }
            this.definition = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getDefinition() {
        return definition;
    }
}
