/*
 * Lists the publication targets, each with its lowercase name and whether it writes a file (csv,
 * parquet) or not (table, view).
 */
package com.quabevel.script.core.lang.runtime.meta.block.publication;

import java.util.Arrays;
import java.util.Optional;

/** Where a block's :publication puts its result: a database object or a file. */
public enum PublicationType {
    TABLE("table", false),
    VIEW("view", false),
    CSV("csv", true),
    PARQUET("parquet", true);

    private final String name;
    private final boolean file;

    PublicationType(String name, boolean file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }

    /** By its name in a :publication map, in any case. */
    public static Optional<PublicationType> fromName(String name) {
        // Ignores case, so "CSV" and "Csv" both find CSV; an unknown name gives an empty Optional.
        return Arrays.stream(values()).filter(t -> t.name.equalsIgnoreCase(name)).findFirst();
    }
}
