/*
 * A leaf row built from a key and an optional value; it always has no tags and no tree path.
 */
package com.quabevel.pro.platform.api.dbtree.node;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A property row such as "Engine: InnoDB"; a key alone is a plain text row.
 */
public final class KeyValueNode implements NodeBuilder {
    private final String key;
    @Nullable
    private final Object value;

    private KeyValueNode(String key, @Nullable Object value) {
        this.key = key;
        this.value = value;
    }

    public static KeyValueNode kv(String key, @Nullable Object value) {
        return new KeyValueNode(key, value);
    }

    public static KeyValueNode key(String key) {
        return new KeyValueNode(key, null);
    }

    @Override
    public List<SpecTreeViewNode> build(EvalContext<?, ?, ?> ctx) {
        // A null value leaves no extra text; any other value is shown through String.valueOf.
        var view = TreeEntityView.builder()
                .label(key)
                .extraText(value == null ? null : String.valueOf(value))
                .tagIds(List.of())
                .build();
        // A fresh id on every build and no tree path, so getTreePathOrThrow cannot resolve this
        // row later.
        return List.of(new SpecTreeViewNode(ctx.getNodeIdMapper().createId(), view, null));
    }
}
