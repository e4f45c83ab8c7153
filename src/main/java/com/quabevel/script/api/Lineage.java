/*
 * Holds a lineage result as sets of projects, packages and nodes, plus a graph that links nodes by
 * id. Each of the three element records bases equality and hashing on its id alone, so each set
 * keeps at most one entry per id. The graph refers to nodes only by id, so its keys and values
 * match against the ids of the node records.
 */
package com.quabevel.script.api;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Because the element records compare by id, adding two entries with the same id but different
 * fields to one of these sets keeps only one of them.
 */
public record Lineage(
        Set<LineageProject> projects,
        Set<LineagePackage> packages,
        Set<LineageNode> nodes,
        LineageGraph graph
) {

    /**
     * Lineage node neighbors.
     *
     * @param neighbors key = node id, value = neighbor node ids
     */
    public record LineageGraph(
            Map<String, Set<String>> neighbors
    ) {
    }

    public record LineageNode(
            String id,
            String packageId,
            String type,
            String language,
            /*
          Name package declares.
         */
            DeclFqn fqn,
            DeclPosition position,
            boolean isTarget,
            /**
             * Database publication of the block, {@code null} when none is known.
             */
            @Nullable
            String publication
    ) {
        /**
         * Builds a node with no known publication by passing null for that component.
         */
        public LineageNode(String id, String packageId, String type, String language, DeclFqn fqn, DeclPosition position, boolean isTarget) {
            this(id, packageId, type, language, fqn, position, isTarget, null);
        }

        /**
         * Only the id is compared: position, target flag, fqn and publication are ignored, so two
         * nodes with equal ids are equal whatever else differs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LineageNode that)) return false;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            // Requires a non-null id, since the id is dereferenced directly here.
            return id.hashCode();
        }
    }

    /**
     * Equality and hashing use only the package id, as in the node record.
     */
    public record LineagePackage(
            String id,
            /*
          Optional.
         */
            @Nullable
            String projectId,
            String name,
            String fullFqn,
            boolean isTarget
    ) {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LineagePackage that)) return false;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Equality and hashing use only the project id, as in the node record.
     */
    public record LineageProject(
            String id,
            String name,
            @Nullable
            String description,
            String version,
            boolean isTarget
    ) {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LineageProject that)) return false;
            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
