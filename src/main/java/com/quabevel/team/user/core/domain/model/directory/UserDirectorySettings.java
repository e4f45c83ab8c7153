/*
 * Mutable settings bean for one user directory, bundling server, sync, connection rule and user,
 * group and membership schemas; the constructor property names let bean-aware deserializers bind
 * values by argument.
 */
package com.quabevel.team.user.core.domain.model.directory;

import java.beans.ConstructorProperties;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"serverSettings", "sync", "connectionRule", "userSchema", "groupMappingEnabled", "groupSchema", "membershipSchema"}))
@NoArgsConstructor
public class UserDirectorySettings {
    private ServerSettings serverSettings;
    // Only the no-args constructor keeps this default; the all-args constructor overwrites it,
    // even with null.
    private SyncSettings sync = SyncSettings.defaultSync();
    private ConnectionRule connectionRule;
    private UserSchema userSchema;
    private boolean groupMappingEnabled;

    @Nullable
    private GroupSchema groupSchema;

    @Nullable
    private MembershipSchema membershipSchema;
}
