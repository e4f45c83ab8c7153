/*
 * Builds and queries the node tree that the parsers produce. Each node keeps its type, its range
 * as UTF-16 byte offsets with row and column points, an ordered child list with a parallel list of
 * optional field names, and a parent link that addChild sets. Lookups by type or field scan the
 * children in order, while replaceField and replaceFieldBefore edit a tree in place. hasError
 * walks the whole subtree, and a per-node data map and a package-private id let other code attach
 * values and cache nodes.
 */
package com.cynerix.treesitter.csl;

import com.cynerix.treesitter.jni.TSPoint;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One node of a CSL, SQL, SMDL or TOML tree. Offsets are UTF-16 bytes (2 per Java char), as tree-sitter reports
 * them. Children are kept in source order, anonymous tokens included; a child may carry a field name.
 */
public class CslNode
{
    private final String type;
    private final int startByte;
    private final int endByte;
    private final TSPoint startPoint;
    private final TSPoint endPoint;
    private final List<CslNode> children = new ArrayList<>();
    /**
     * Parallel to children: entry i is the field name of child i, or null, and every change to one
     * list is made to the other.
     */
    private final List<String> fieldNames = new ArrayList<>();
    /**
     * Free-form values keyed by string, which callers use to attach results to a node.
     */
    private final Map<String, Object> data = new HashMap<>();
    private CslNode parent;
    private boolean missing;
    /**
     * Content id set by CslUtils.toCslNode; 0 means none was set, and fillCache skips such nodes.
     */
    private long id;

    /**
     * Takes char offsets and stores bytes, so chars 3 to 7 become bytes 6 to 14. The points come
     * from lines, so lines must be built from the same text.
     */
    public CslNode(String type, int startChar, int endChar, SourceLines lines)
    {
        this.type = type;
        this.startByte = startChar * 2;
        this.endByte = endChar * 2;
        this.startPoint = lines.point(startChar);
        this.endPoint = lines.point(endChar);
    }

    public static String getText(@Nullable CslNode node, String src)
    {
        return node == null ? null : node.getText(src);
    }

    /**
     * src must be the text the node was parsed from; halving the byte offsets gives back the char
     * range.
     */
    public String getText(String src)
    {
        return src.substring(startByte / 2, endByte / 2);
    }

    public void addChild(CslNode child)
    {
        addChild(null, child);
    }

    /**
     * Also makes this node the child's parent, so every node added here can be walked upwards.
     */
    public void addChild(@Nullable String field, CslNode child)
    {
        children.add(child);
        fieldNames.add(field);
        child.parent = this;
    }

    public String getType()
    {
        return type;
    }

    public boolean isType(String type)
    {
        return this.type.equals(type);
    }

    public boolean isMissing()
    {
        return missing;
    }

    public void setMissing(boolean missing)
    {
        this.missing = missing;
    }

    /**
     * True when this node or any descendant is MISSING or an ERROR; the depth-first walk stops at
     * the first one it finds.
     */
    public boolean hasError()
    {
        if(missing || isType("ERROR")) {
            return true;
        }
        for(CslNode child : children) {
            if(child.hasError()) {
                return true;
            }
        }
        return false;
    }

    public int getStartByte()
    {
        return startByte;
    }

    public int getEndByte()
    {
        return endByte;
    }

    public int getStartChar()
    {
        return startByte / 2;
    }

    public int getEndChar()
    {
        return endByte / 2;
    }

    public TSPoint getStartPoint()
    {
        return startPoint;
    }

    public TSPoint getEndPoint()
    {
        return endPoint;
    }

    public CslNode getParent()
    {
        return parent;
    }

    public void setParent(CslNode parent)
    {
        this.parent = parent;
    }

    /**
     * Returns the live list, not a copy, so edits show in the node; CslUtils.toCslNode relies on
     * this when it swaps in cached children.
     */
    public List<CslNode> getAllChildren()
    {
        return children;
    }

    public List<CslNode> getChildren()
    {
        return children;
    }

    @Nullable
    public CslNode getFirstChildByType(String type)
    {
        for(CslNode child : children) {
            if(child.isType(type)) {
                return child;
            }
        }
        return null;
    }

    public List<CslNode> getChildrenByType(String type)
    {
        List<CslNode> result = new ArrayList<>();
        for(CslNode child : children) {
            if(child.isType(type)) {
                result.add(child);
            }
        }
        return result;
    }

    @Nullable
    public CslNode getField(String name)
    {
        // Only the first child with this field counts; getAllFields returns every one, such as the
        // several bodies of an #+if.
        int index = fieldNames.indexOf(name);
        return index < 0 ? null : children.get(index);
    }

    public List<CslNode> getAllFields(String name)
    {
        List<CslNode> result = new ArrayList<>();
        for(int i = 0; i < children.size(); ++i) {
            if(name.equals(fieldNames.get(i))) {
                result.add(children.get(i));
            }
        }
        return result;
    }

    public List<CslNode> getChildrenByFieldName(String name)
    {
        return getAllFields(name);
    }

    @Nullable
    public String getFieldName(int childIndex)
    {
        // Throws IndexOutOfBoundsException for an index outside the child list.
        return fieldNames.get(childIndex);
    }

    public boolean containsField(String name)
    {
        return fieldNames.contains(name);
    }

    /**
     * The first child of every field, in source order.
     */
    public Map<String, Object> getFields()
    {
        Map<String, Object> result = new LinkedHashMap<>();
        for(int i = 0; i < children.size(); ++i) {
            if(fieldNames.get(i) != null) {
                // putIfAbsent keeps the first child when a field name repeats; unnamed children
                // are left out.
                result.putIfAbsent(fieldNames.get(i), children.get(i));
            }
        }
        return result;
    }

    /**
     * Puts node in place of the child with this field, or appends it; a null node removes the field.
     */
    public void replaceField(String name, @Nullable CslNode node)
    {
        // Only the first child with this name is touched. On replacement the name stays at the
        // same index, so only the child list changes.
        int index = fieldNames.indexOf(name);
        if(node == null) {
            if(index >= 0) {
                children.remove(index);
                fieldNames.remove(index);
            }
        } else if(index >= 0) {
            children.set(index, node);
            node.parent = this;
        } else {
            addChild(name, node);
        }
    }

    /**
     * Drops an older child with field name and inserts node just before the child with field beforeField.
     */
    public void replaceFieldBefore(String beforeField, String name, CslNode node)
    {
        replaceField(name, null);
        // Looked up after the removal above, which shifts later indices; an index taken before it
        // could put the node one place off.
        int index = fieldNames.indexOf(beforeField);
        if(index < 0) {
            addChild(name, node);
            return;
        }
        children.add(index, node);
        fieldNames.add(index, name);
        node.parent = this;
    }

    public boolean isFirstInParent()
    {
        // Compares by identity; a root, whose parent is null, gives false.
        return parent != null && parent.children.getFirst() == this;
    }

    public boolean isLastInParent()
    {
        return parent != null && parent.children.getLast() == this;
    }

    public void putData(String key, Object value)
    {
        data.put(key, value);
    }

    public Object getData(String key)
    {
        return data.get(key);
    }

    public CslNode navigate(TreeNavigator.Word... words)
    {
        return TreeNavigator.navigate(this, words);
    }

    /**
     * Package-private: CslUtils reads and sets it for its cache of top-level nodes.
     */
    long getId()
    {
        return id;
    }

    void setId(long id)
    {
        this.id = id;
    }
}
