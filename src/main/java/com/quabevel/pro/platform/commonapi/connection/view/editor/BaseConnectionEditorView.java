/*
 * Connection editor view whose icon set and title are given and whose definition text is read from
 * the class path once, in the constructor, and then returned unchanged.
 */
package com.quabevel.pro.platform.commonapi.connection.view.editor;

import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A connection form whose definition is a class path resource, read once.
 */
public class BaseConnectionEditorView implements ConnectionEditorView {
    private final IconSet iconSet;
    private final String title;
    private final String definition;

    public BaseConnectionEditorView(IconSet iconSet, String title, String definitionResourcePath) {
        this.iconSet = iconSet;
        this.title = title;
        // Loading here makes a missing or unreadable resource fail construction instead of a later
        // getDefinition call.
        this.definition = readResource(definitionResourcePath);
    }

    private static String readResource(String path) {
        // Resolved through the class loader, so the path is taken from the class path root and
        // must not start with a slash.
        try (InputStream stream = BaseConnectionEditorView.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Connection editor definition is missing: " + path);
            }
            // Decoded as UTF-8 whatever the platform default; an IOException while reading or
            // closing is rethrown unchecked.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public IconSet getIconSet() {
        return iconSet;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDefinition() {
        return definition;
    }
}
