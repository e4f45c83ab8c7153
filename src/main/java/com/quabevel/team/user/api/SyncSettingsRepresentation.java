/*
 * The sync settings as the API sends them; the boxed interval can be null.
 */
package com.quabevel.team.user.api;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The sync interval in minutes. */
@Data
@NoArgsConstructor
public class SyncSettingsRepresentation {
    private Integer interval;
}
