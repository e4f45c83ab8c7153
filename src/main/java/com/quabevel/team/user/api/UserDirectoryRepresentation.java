/*
 * Mutable bean for the whole user directory configuration, used as both input to and output of the
 * directory service. Validation checks the name and cascades through @Valid into each nested
 * settings object that is not null.
 */
package com.quabevel.team.user.api;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.beans.ConstructorProperties;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Object for user directory.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "enabled", "serverSettings", "sync",
    "connectionRule", "userSchema", "groupMappingEnabled", "groupSchema", "membershipSchema"})))
public class UserDirectoryRepresentation {
  @Nullable private String id;
  @NotBlank(message = "The name cannot be blank") private String name;
  private boolean enabled;
  // These nested settings carry no @NotNull, so a null value passes validation unchecked.
  @Valid private ServerSettingsRepresentation serverSettings;
  @Valid private SyncSettingsRepresentation sync;
  @Valid private ConnectionRuleRepresentation connectionRule;
  @Valid private UserSchemaRepresentation userSchema;
  private boolean groupMappingEnabled;
  // Both schemas may be null, and no constraint here ties them to groupMappingEnabled.
  @Valid @Nullable private GroupSchemaRepresentation groupSchema;
  @Valid @Nullable private MembershipSchemaRepresentation membershipSchema;
}
