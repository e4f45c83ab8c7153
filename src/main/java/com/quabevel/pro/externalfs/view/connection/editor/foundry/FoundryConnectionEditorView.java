/*
 * Connection editor view for one kind of external file system, which only passes its JSON layout
 * resource path to the shared base editor view.
 */
package com.quabevel.pro.externalfs.view.connection.editor.foundry;

import com.quabevel.pro.externalfs.view.connection.editor.AbstractFsConnectionEditorView;

public class FoundryConnectionEditorView extends AbstractFsConnectionEditorView {
  public FoundryConnectionEditorView() {
    super("foundry/file_system_connection_editor.json");
  }
}
