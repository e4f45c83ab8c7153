/*
 * Supplies the S3 connection editor's form, read from s3/file_system_connection_editor.json
 * relative to the base class's package.
 */
package com.quabevel.pro.externalfs.view.connection.editor.s3;

import com.quabevel.pro.externalfs.view.connection.editor.AbstractFsConnectionEditorView;

public class S3ConnectionEditorView extends AbstractFsConnectionEditorView {
  public S3ConnectionEditorView() {
    super("s3/file_system_connection_editor.json");
  }
}
