/*
 * Supplies the GCS connection editor's form, read from gcs/file_system_connection_editor.json
 * relative to the base class's package.
 */
package com.quabevel.pro.externalfs.view.connection.editor.gcs;

import com.quabevel.pro.externalfs.view.connection.editor.AbstractFsConnectionEditorView;

public class GCSConnectionEditorView extends AbstractFsConnectionEditorView {
  public GCSConnectionEditorView() {
    super("gcs/file_system_connection_editor.json");
  }
}
