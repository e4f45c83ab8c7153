/*
 * Supplies the Azure Blob connection editor's form, read from
 * azureblob/file_system_connection_editor.json relative to the base class's package.
 */
package com.quabevel.pro.externalfs.view.connection.editor.azureblob;

import com.quabevel.pro.externalfs.view.connection.editor.AbstractFsConnectionEditorView;

public class AzureBlobConnectionEditorView extends AbstractFsConnectionEditorView {
  public AzureBlobConnectionEditorView() {
    super("azureblob/file_system_connection_editor.json");
  }
}
