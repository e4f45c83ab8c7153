/*
 * Describes the import options a platform offers as one immutable value whose lists and nullable
 * fields feed the import form.
 */
package com.quabevel.pro.platform.commonapi.dataimport.datainsert;

import com.quabevel.pro.platform.commonapi.dataimport.ExistingTableAction;
import com.quabevel.pro.processor.api.FileType;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What the import form offers for a platform; {@code extraProperties} names the job properties it
 * accepts beyond the connection overrides and {@code definition} is the form's JSON.
 */
public record DataInsertCapabilities(
        boolean supported,
        List<FileType> fileTypes,
        List<ExistingTableAction> existingTableActions,
        @Nullable ExistingTableAction defaultExistingTableAction,
        List<String> extraProperties,
        @Nullable String definition) {

    /**
     * For platforms without import: unsupported, immutable empty lists from List.of(), and no
     * default action or definition.
     */
    public static final DataInsertCapabilities DEFAULT =
            new DataInsertCapabilities(false, List.of(), List.of(), null, List.of(), null);

    /**
     * Passes its arguments to the canonical constructor in the same order, so the lists are stored
     * as given, not copied.
     */
    public static DataInsertCapabilities create(boolean supported, List<FileType> fileTypes,
            List<ExistingTableAction> existingTableActions, ExistingTableAction defaultExistingTableAction,
            List<String> extraProperties, String definition) {
        return new DataInsertCapabilities(supported, fileTypes, existingTableActions, defaultExistingTableAction,
                extraProperties, definition);
    }
}
