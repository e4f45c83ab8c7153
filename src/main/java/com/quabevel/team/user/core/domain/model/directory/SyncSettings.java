/*
 * Mutable sync settings with a boxed interval that can be null.
 */
package com.quabevel.team.user.core.domain.model.directory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** How often, in minutes, the directory is synchronised. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncSettings {
    /**
     * Used by defaultSync: one hour, in minutes.
     */
    private static final int DEFAULT_INTERVAL_MINUTES = 60;

    private Integer interval;

    public static SyncSettings defaultSync() {
        return new SyncSettings(DEFAULT_INTERVAL_MINUTES);
    }
}
