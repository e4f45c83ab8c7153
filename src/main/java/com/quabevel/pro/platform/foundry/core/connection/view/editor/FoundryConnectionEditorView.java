/*
 * Builds the Foundry connection editor from the shared base editor, passing a normal and an error
 * icon, the Foundry platform name and the classpath path of the JSON editor definition; the
 * no-argument constructor is marked for injection.
 */
package com.quabevel.pro.platform.foundry.core.connection.view.editor;

import com.quabevel.pro.platform.commonapi.connection.view.editor.BaseConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.foundry.core.FoundryPlatform;

import jakarta.inject.Inject;

@SuppressWarnings("unused")
public class FoundryConnectionEditorView extends BaseConnectionEditorView {

    @Inject
    public FoundryConnectionEditorView() {
        super(
                new IconSet(
                        "/assets/com/quabevel/pro/platform/foundry/foundry.svg",
                        "/assets/com/quabevel/pro/platform/foundry/foundry_error.svg"),
                FoundryPlatform.FOUNDRY.getName(),
                "com/quabevel/pro/platform/foundry/connection_editor_definition.json"
        );
    }
}
