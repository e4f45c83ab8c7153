/*
 * Each constant carries a display title, and the predicates group constants so callers can branch
 * on them. UPLOAD_TEMPLATE, DATA_INSERT_TEMPLATE, SCHEDULED_EVENT and PROJECT_DEPENDENCY fall
 * outside every predicate, the textual one included.
 */
package com.quabevel.pro.catalog.api.representations;

/** The kinds of catalog assets. */
public enum AssetType {
    SQL("SQL Script"),
    CSL("CynerixScript"),
    UPLOAD_TEMPLATE("Upload Template"),
    DATA_INSERT_TEMPLATE("Data Insert Template"),
    SCHEDULED_EVENT("Scheduled Event"),
    PROJECT_MANIFEST("Project Manifest"),
    PROJECT_DEPENDENCY("Project Dependency"),
    PROJECT_ACTION("Project Action");

    private final String title;

    AssetType(String title) {
        this.title = title;
    }

    /**
     * Human-readable label, distinct from name(); for example, SQL gives "SQL Script".
     */
    public String getTitle() {
        return title;
    }

    /** SQL and CSL scripts are both stored as SQL entities. */
    public boolean isSql() {
        return this == SQL || this == CSL;
    }

    public boolean isProjectManifest() {
        return this == PROJECT_MANIFEST;
    }

    public boolean isProjectAction() {
        return this == PROJECT_ACTION;
    }

    /** The assets whose content is plain text (scripts, manifests and actions). */
    public boolean isTextualAssetType() {
        // Exactly four constants pass: SQL, CSL, PROJECT_MANIFEST and PROJECT_ACTION.
        return isSql() || isProjectManifest() || isProjectAction();
    }
}
