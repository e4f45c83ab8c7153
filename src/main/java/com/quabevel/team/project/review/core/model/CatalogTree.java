/*
 * Builds a mutable tree of catalog nodes and annotates it in place. addCommentIdentifier counts
 * comments per node. addModifiedFlags matches assets against the published tree by path of names,
 * not by id, then derives each folder's flag from its children.
 */
package com.quabevel.team.project.review.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/** A node of a project's catalog tree, marked with its comments and with changes against the published version. */
@Getter
public class CatalogTree {
    private final String id;
    private final String name;
    private final String entityType;
    private final String assetType;
    private final List<CatalogTree> children;
    private int commentCount;
    private boolean modified;

    public CatalogTree(String id, String name, String entityType, String assetType, List<CatalogTree> children) {
        this.id = id;
        this.name = name;
        this.entityType = entityType;
        this.assetType = assetType;
        this.children = children;
    }

    public boolean isFolder() {
        return assetType == null;
    }

    public void addCommentIdentifier(Collection<ProjectReviewComment> comments) {
        // Comments without an entity id are left out; three comments on entity x give x a count of
        // 3.
        Map<String, Long> counts = comments.stream()
                .filter(c -> c.getEntityId() != null)
                .collect(Collectors.groupingBy(ProjectReviewComment::getEntityId, Collectors.counting()));
        // Every node, the root included, is overwritten, so a node without comments is reset to 0.
        forEach(node -> node.commentCount = counts.getOrDefault(node.id, 0L).intValue());
    }

    /** An asset is modified when the published version has no asset at its path or one with other content. */
    public void addModifiedFlags(CatalogService catalogService, Project project, Project publishedProject) {
        // With no published project, or no tree for it, the map is empty and every asset counts as
        // modified.
        Map<String, CatalogTree> published = publishedProject == null ? Map.of()
                : catalogService.getProjectTreeById(publishedProject.getId()).map(CatalogTree::byPath).orElse(Map.of());
        byPath().forEach((path, node) -> {
            if (!node.isFolder()) {
                CatalogTree original = published.get(path);
                // Objects.equals treats two null contents as equal.
                node.modified = original == null || !Objects.equals(catalogService.getEntityContent(node.id),
                        catalogService.getEntityContent(original.id));
            }
        });
        // Must run after every asset is flagged, since folder flags are computed from them.
        markFolders();
    }

    /** Every node below this one by its path of names, this node left out. */
    public Map<String, CatalogTree> byPath() {
        Map<String, CatalogTree> nodes = new HashMap<>();
        children.forEach(child -> child.collect("", nodes));
        return nodes;
    }

    private void collect(String parentPath, Map<String, CatalogTree> nodes) {
        // A root child "a" gets "/a" and its child "b" gets "/a/b"; siblings with the same name
        // share a path, and the later one wins.
        String path = parentPath + "/" + name;
        nodes.put(path, this);
        children.forEach(child -> child.collect(path, nodes));
    }

    private boolean markFolders() {
        boolean childModified = false;
        for (CatalogTree child : children) {
            // The compound assignment always calls child.markFolders, so every subtree is visited
            // even after a modified child has been found.
            childModified |= child.markFolders();
        }
        if (isFolder()) {
            modified = childModified;
        }
        // An asset returns the flag set earlier; a folder with no children ends up unmodified.
        return modified;
    }

    private void forEach(java.util.function.Consumer<CatalogTree> action) {
        action.accept(this);
        children.forEach(child -> child.forEach(action));
    }

    public <T> List<T> mapChildren(Function<CatalogTree, T> mapper) {
        return new ArrayList<>(children.stream().map(mapper).toList());
    }
}
