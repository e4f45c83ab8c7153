/*
 * Sets up the Redshift connection editor by passing its normal and error icons, the platform name
 * and the editor definition resource to the shared base editor view.
 */
package com.quabevel.pro.platform.redshift.core.connection.view.editor;

import com.quabevel.pro.platform.commonapi.connection.view.editor.BaseConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatform;

import jakarta.inject.Inject;

public class RedshiftConnectionEditorView extends BaseConnectionEditorView {
    @Inject
    public RedshiftConnectionEditorView() {
        super(new IconSet("/assets/com/quabevel/pro/platform/redshift/redshift.svg",
                        "/assets/com/quabevel/pro/platform/redshift/redshift_error.svg"),
                RedshiftPlatform.REDSHIFT.getName(),
                "com/quabevel/pro/platform/redshift/connection_editor_definition.json");
    }
}
