/*
 * Supplies the MinIO connection editor's form, read from minio/file_system_connection_editor.json
 * relative to the base class's package.
 */
package com.quabevel.pro.externalfs.view.connection.editor.minio;

import com.quabevel.pro.externalfs.view.connection.editor.AbstractFsConnectionEditorView;

public class MinioConnectionEditorView extends AbstractFsConnectionEditorView {
  public MinioConnectionEditorView() {
    super("minio/file_system_connection_editor.json");
  }
}
