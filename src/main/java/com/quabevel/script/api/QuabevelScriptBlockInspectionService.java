package com.quabevel.script.api;

import javax.annotation.Nullable;

/**
 * <p>
 * Inspections of declarations for integrations that need static information about a code block without running it.
 *
 * <p>
 * The declaration source is parsed, never executed.
 *
 * <p>
 * An inspection returns a result rather than throwing when the declaration does not carry the asked-for information: the caller always needs to tell the
 * user <i>what</i> the block lacks, not merely that some check failed. Package-level failures (unknown package, source that cannot be loaded) also arrive as
 * a {@link Violation}, so a single inspection yields exactly one typed outcome.
 */
public interface QuabevelScriptBlockInspectionService {

    /**
     * Inspects the block {@code blockName} declared in the package {@code packagePath} and reports where it publishes its result, if at all.
     *
     * <p>
     * The result is {@link DbPublicationTarget} only when the block is exported, is an {@code sql} or {@code llm} block and declares
     * {@code meta publication} whose type is {@code table} or {@code view}, and whose {@code name} (and {@code schema}, when set) is a literal rather than a
     * computed expression. Otherwise {@link Violation} names the first reason why no database object can be assumed.
     */
    BlockPublicationInspection inspectDbPublicationTarget(PackageSystem packageSystem, String packagePath, String blockName);

    /**
     * Result of inspecting the publication of a block.
     */
    sealed interface BlockPublicationInspection permits DbPublicationTarget, Violation {
    }

    /**
     * The block declares where it publishes: a table or a view, always with a literal {@code name}.
     *
     * @param objectType the kind of the database object the block publishes.
     * @param name       the literal {@code name} of the publication.
     * @param schema     the literal {@code schema} of the publication, or {@code null} when it declares none.
     * @param location   the declaration site of the block.
     */
    record DbPublicationTarget(DbObjectType objectType, String name, @Nullable String schema, BlockLocation location)
            implements BlockPublicationInspection {
    }

    /**
     * The block does not publish a table or a view whose name is known statically.
     *
     * @param kind     the reason why nothing can be concluded.
     * @param message  a human readable explanation, suitable to show to the user as is.
     * @param location the declaration site of the block or the publication, or {@code null} when the package itself is the problem.
     */
    record Violation(ViolationKind kind, String message, @Nullable BlockLocation location)
            implements BlockPublicationInspection {
        /**
         * Used for package-level failures. No block was found, so there is no declaration site and
         * location stays null.
         */
        public Violation(ViolationKind kind, String message) {
            this(kind, message, null);
        }
    }

    /**
     * Database object kind a block publishes.
     */
    enum DbObjectType {
        /**
         * Only database kinds exist here. A file publication never yields a DbPublicationTarget
         * and ends as BLOCK_NOT_DB_PUBLICATION instead.
         */
        TABLE,
        VIEW
    }

    /**
     * Declaration site of the inspected block.
     *
     * @param blockId   the id of the inspected block declaration.
     * @param projectId the id of the project the block belongs to, {@code null} when package and project metadata are not available.
     * @param packageId the id of the package the block is declared in, {@code null} when package metadata is not available.
     * @param position  the position of the block in its source.
     * @param language  the {@code language} attribute of the code block, e.g. {@code sql} or {@code llm}; {@code null} when the declaration is not a code
     *                  block.
     */
    record BlockLocation(String blockId, @Nullable String projectId, @Nullable String packageId, DeclPosition position, @Nullable String language) {
    }

    /**
     * Why the inspected block declaration carries no statically known database publication target.
     */
    enum ViolationKind {
        /**
         * The package is unknown to the {@link PackageSystem}, nothing could be loaded.
         */
        PACKAGE_NOT_FOUND,
        /**
         * The package is known but its sources could not be loaded.
         */
        PACKAGE_NOT_RESOLVABLE,
        /**
         * The package declares no block with the asked-for name.
         */
        BLOCK_NOT_FOUND,
        /**
         * The declaration bound to the asked-for name could not be parsed (it came from an invalid source).
         */
        BLOCK_SOURCE_INVALID,
        /**
         * The block is not exported: its name does not start with an uppercase letter.
         */
        BLOCK_NOT_PUBLIC,
        /**
         * The declaration is not a code block at all, or it is a kind of code block other than {@code sql} or {@code llm}, which publishes no table or
         * view.
         */
        BLOCK_TYPE_UNSUPPORTED,
        /**
         * The block declares no {@code meta publication}, or its publication does not describe a table or view: its type is missing, unknown or a file
         * type, its {@code name} is missing, or an {@code llm} block declares a {@code view}.
         */
        BLOCK_NOT_DB_PUBLICATION,
        /**
         * The publication declares a computed {@code type}, {@code name} or {@code schema}: its target cannot be known without running the block.
         */
        PUBLICATION_TARGET_DYNAMIC
    }
}
