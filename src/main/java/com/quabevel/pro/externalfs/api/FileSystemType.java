/*
 * Enumerates the supported store kinds; the enum name and the display label are kept apart.
 */
package com.quabevel.pro.externalfs.api;

/**
 * The kinds of external file system; label is the name users see.
 */
public enum FileSystemType {
    S3("Amazon S3"),
    MINIO("MinIO"),
    PALANTIR_FOUNDRY("Palantir Foundry"),
    AZURE_BLOB("Azure Blob Storage"),
    GOOGLE_CLOUD_STORAGE("Google Cloud Storage");

    /**
     * Public and final: read directly, never changed. Messages built from the constant use name(),
     * not this label.
     */
    public final String label;

    FileSystemType(String label) {
        this.label = label;
    }
}
