/*
 * Converts user directory configuration between the API representation and the domain model, in
 * both directions. The representation keeps server, sync, connection, schema and group-mapping
 * values directly on itself, while the domain object nests them in one settings object.
 * fromRepresentation builds that settings object from the representation, and toRepresentation
 * reads it back through null-tolerant private accessors. Each nested part has its own converter
 * pair, and enum fields cross the boundary as their constant names. Null input at any level yields
 * null output rather than an exception, and both directions copy trust store passwords into new
 * arrays.
 */
package com.quabevel.team.user.core.application.directory;

import com.quabevel.team.user.api.ConnectionRuleRepresentation;
import com.quabevel.team.user.api.GroupSchemaRepresentation;
import com.quabevel.team.user.api.MembershipSchemaRepresentation;
import com.quabevel.team.user.api.MembershipType;
import com.quabevel.team.user.api.SearchScope;
import com.quabevel.team.user.api.ServerSettingsRepresentation;
import com.quabevel.team.user.api.SyncSettingsRepresentation;
import com.quabevel.team.user.api.TlsOptionsRepresentation;
import com.quabevel.team.user.api.UserDirectoryRepresentation;
import com.quabevel.team.user.api.UserSchemaRepresentation;
import com.quabevel.team.user.core.domain.model.directory.ConnectionRule;
import com.quabevel.team.user.core.domain.model.directory.Encryption;
import com.quabevel.team.user.core.domain.model.directory.GroupSchema;
import com.quabevel.team.user.core.domain.model.directory.MembershipSchema;
import com.quabevel.team.user.core.domain.model.directory.ServerSettings;
import com.quabevel.team.user.core.domain.model.directory.SyncSettings;
import com.quabevel.team.user.core.domain.model.directory.TlsOptions;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;
import com.quabevel.team.user.core.domain.model.directory.UserDirectorySettings;
import com.quabevel.team.user.core.domain.model.directory.UserSchema;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Arrays;

/**
 * Registered as a single injectable instance; it has no fields and every converter only creates
 * new objects, so one instance can serve all callers.
 */
@Singleton
@Named
public class UserDirectoryMapperImpl implements UserDirectoryMapper {

  /**
   * Copies id, name and enabled directly and gathers every other field into a new settings object.
   * Because the settings helper returns null only for a null argument, a non-null representation
   * always yields a directory with non-null settings, even when every nested part is null.
   */
  @Override
  public UserDirectory fromRepresentation(UserDirectoryRepresentation userDirectoryRepresentation) {
    if ( userDirectoryRepresentation == null ) {
      return null;
    }

    UserDirectory userDirectory = new UserDirectory();

    // Settings are set before the plain fields, but nothing here reads the directory back, so the
    // order of these setters carries no dependency.
    userDirectory.setSettings( userDirectoryRepresentationToUserDirectorySettings( userDirectoryRepresentation ) );
    userDirectory.setId( userDirectoryRepresentation.getId() );
    userDirectory.setName( userDirectoryRepresentation.getName() );
    userDirectory.setEnabled( userDirectoryRepresentation.isEnabled() );

    return userDirectory;
  }

  /**
   * Flattens the domain directory's nested settings back onto the representation. A directory
   * whose settings are null still maps: every nested part comes out null and group mapping comes
   * out false. Mapping that result back produces non-null settings holding nulls rather than the
   * original null settings.
   */
  @Override
  public UserDirectoryRepresentation toRepresentation(UserDirectory userDirectory) {
    if ( userDirectory == null ) {
      return null;
    }

    UserDirectoryRepresentation userDirectoryRepresentation = new UserDirectoryRepresentation();

    // Each accessor returns null when settings are absent, and each converter passes that null
    // through, so none of these lines dereferences missing settings.
    userDirectoryRepresentation.setServerSettings( serverSettingsToServerSettingsRepresentation( userDirectorySettingsServerSettings( userDirectory ) ) );
    userDirectoryRepresentation.setSync( syncSettingsToSyncSettingsRepresentation( userDirectorySettingsSync( userDirectory ) ) );
    userDirectoryRepresentation.setConnectionRule( connectionRuleToConnectionRuleRepresentation( userDirectorySettingsConnectionRule( userDirectory ) ) );
    userDirectoryRepresentation.setUserSchema( userSchemaToUserSchemaRepresentation( userDirectorySettingsUserSchema( userDirectory ) ) );
    userDirectoryRepresentation.setGroupSchema( groupSchemaToGroupSchemaRepresentation( userDirectorySettingsGroupSchema( userDirectory ) ) );
    userDirectoryRepresentation.setMembershipSchema( membershipSchemaToMembershipSchemaRepresentation( userDirectorySettingsMembershipSchema( userDirectory ) ) );
    // Group mapping goes through its own accessor because a boolean cannot carry null; see that
    // accessor for the resulting default.
    userDirectoryRepresentation.setGroupMappingEnabled( userDirectorySettingsGroupMappingEnabled( userDirectory ) );
    userDirectoryRepresentation.setId( userDirectory.getId() );
    userDirectoryRepresentation.setName( userDirectory.getName() );
    userDirectoryRepresentation.setEnabled( userDirectory.isEnabled() );

    return userDirectoryRepresentation;
  }

  /**
   * Maps the trust store file id and password; a null password leaves the setter uncalled, so the
   * new options keep whatever their constructor set.
   */
  protected TlsOptions tlsOptionsRepresentationToTlsOptions(TlsOptionsRepresentation tlsOptionsRepresentation) {
    if ( tlsOptionsRepresentation == null ) {
      return null;
    }

    TlsOptions tlsOptions = new TlsOptions();

    tlsOptions.setTrustStoreFileId( tlsOptionsRepresentation.getTrustStoreFileId() );
    // The password array is copied, so later clearing or changing the result's password leaves the
    // representation's array untouched, and the other way round.
    char[] trustStorePassword = tlsOptionsRepresentation.getTrustStorePassword();
    if ( trustStorePassword != null ) {
      tlsOptions.setTrustStorePassword( Arrays.copyOf( trustStorePassword, trustStorePassword.length ) );
    }

    return tlsOptions;
  }

  /**
   * Copies connection fields one to one. The encryption string must equal an Encryption constant
   * name exactly: Enum.valueOf is case-sensitive and throws IllegalArgumentException for any other
   * string, and that exception propagates out of fromRepresentation.
   */
  protected ServerSettings serverSettingsRepresentationToServerSettings(ServerSettingsRepresentation serverSettingsRepresentation) {
    if ( serverSettingsRepresentation == null ) {
      return null;
    }

    ServerSettings serverSettings = new ServerSettings();

    serverSettings.setHost( serverSettingsRepresentation.getHost() );
    serverSettings.setPort( serverSettingsRepresentation.getPort() );
    serverSettings.setBindDN( serverSettingsRepresentation.getBindDN() );
    serverSettings.setBindPassword( serverSettingsRepresentation.getBindPassword() );
    if ( serverSettingsRepresentation.getEncryption() != null ) {
      serverSettings.setEncryption( Enum.valueOf( Encryption.class, serverSettingsRepresentation.getEncryption() ) );
    }
    serverSettings.setVerifyCertificates( serverSettingsRepresentation.isVerifyCertificates() );
    // TLS options are converted on their own, so a null TLS part gives null here whatever the
    // verifyCertificates flag says.
    serverSettings.setTlsOptions( tlsOptionsRepresentationToTlsOptions( serverSettingsRepresentation.getTlsOptions() ) );

    return serverSettings;
  }

  protected SyncSettings syncSettingsRepresentationToSyncSettings(SyncSettingsRepresentation syncSettingsRepresentation) {
    if ( syncSettingsRepresentation == null ) {
      return null;
    }

    SyncSettings syncSettings = new SyncSettings();

    syncSettings.setInterval( syncSettingsRepresentation.getInterval() );

    return syncSettings;
  }

  protected ConnectionRule connectionRuleRepresentationToConnectionRule(ConnectionRuleRepresentation connectionRuleRepresentation) {
    if ( connectionRuleRepresentation == null ) {
      return null;
    }

    ConnectionRule connectionRule = new ConnectionRule();

    connectionRule.setConnectTimeout( connectionRuleRepresentation.getConnectTimeout() );
    connectionRule.setResponseTimeout( connectionRuleRepresentation.getResponseTimeout() );

    return connectionRule;
  }

  /**
   * Attribute names and the filter are copied unchanged. The search scope string follows the same
   * exact-name rule as encryption, and a null scope leaves the setter uncalled.
   */
  protected UserSchema userSchemaRepresentationToUserSchema(UserSchemaRepresentation userSchemaRepresentation) {
    if ( userSchemaRepresentation == null ) {
      return null;
    }

    UserSchema userSchema = new UserSchema();

    userSchema.setBaseDN( userSchemaRepresentation.getBaseDN() );
    userSchema.setUserFilter( userSchemaRepresentation.getUserFilter() );
    userSchema.setUsernameAttribute( userSchemaRepresentation.getUsernameAttribute() );
    userSchema.setFirstNameAttribute( userSchemaRepresentation.getFirstNameAttribute() );
    userSchema.setLastNameAttribute( userSchemaRepresentation.getLastNameAttribute() );
    userSchema.setEmailAttribute( userSchemaRepresentation.getEmailAttribute() );
    if ( userSchemaRepresentation.getSearchScope() != null ) {
      userSchema.setSearchScope( Enum.valueOf( SearchScope.class, userSchemaRepresentation.getSearchScope() ) );
    }

    return userSchema;
  }

  /**
   * Mirrors the user schema converter for groups, including the exact-name rule and the exception
   * for an unknown search scope string.
   */
  protected GroupSchema groupSchemaRepresentationToGroupSchema(GroupSchemaRepresentation groupSchemaRepresentation) {
    if ( groupSchemaRepresentation == null ) {
      return null;
    }

    GroupSchema groupSchema = new GroupSchema();

    groupSchema.setBaseDN( groupSchemaRepresentation.getBaseDN() );
    groupSchema.setGroupFilter( groupSchemaRepresentation.getGroupFilter() );
    groupSchema.setNameAttribute( groupSchemaRepresentation.getNameAttribute() );
    groupSchema.setDescriptionAttribute( groupSchemaRepresentation.getDescriptionAttribute() );
    if ( groupSchemaRepresentation.getSearchScope() != null ) {
      groupSchema.setSearchScope( Enum.valueOf( SearchScope.class, groupSchemaRepresentation.getSearchScope() ) );
    }

    return groupSchema;
  }

  protected MembershipSchema membershipSchemaRepresentationToMembershipSchema(MembershipSchemaRepresentation membershipSchemaRepresentation) {
    if ( membershipSchemaRepresentation == null ) {
      return null;
    }

    MembershipSchema membershipSchema = new MembershipSchema();

    // The membership type string must name a MembershipType constant exactly, or Enum.valueOf
    // throws; a null type leaves the schema's type unset.
    if ( membershipSchemaRepresentation.getType() != null ) {
      membershipSchema.setType( Enum.valueOf( MembershipType.class, membershipSchemaRepresentation.getType() ) );
    }
    membershipSchema.setGroupMembersAttribute( membershipSchemaRepresentation.getGroupMembersAttribute() );
    membershipSchema.setMemberOfGroupsAttribute( membershipSchemaRepresentation.getMemberOfGroupsAttribute() );

    return membershipSchema;
  }

  /**
   * Builds the nested settings from the representation's top-level fields, one converter per part.
   * The null check only matters for direct calls, because fromRepresentation has already returned
   * on null.
   */
  protected UserDirectorySettings userDirectoryRepresentationToUserDirectorySettings(UserDirectoryRepresentation userDirectoryRepresentation) {
    if ( userDirectoryRepresentation == null ) {
      return null;
    }

    // A new settings object is created on every call, so the returned directory never shares
    // settings with an earlier mapping.
    UserDirectorySettings userDirectorySettings = new UserDirectorySettings();

    userDirectorySettings.setServerSettings( serverSettingsRepresentationToServerSettings( userDirectoryRepresentation.getServerSettings() ) );
    userDirectorySettings.setSync( syncSettingsRepresentationToSyncSettings( userDirectoryRepresentation.getSync() ) );
    userDirectorySettings.setConnectionRule( connectionRuleRepresentationToConnectionRule( userDirectoryRepresentation.getConnectionRule() ) );
    userDirectorySettings.setUserSchema( userSchemaRepresentationToUserSchema( userDirectoryRepresentation.getUserSchema() ) );
    userDirectorySettings.setGroupSchema( groupSchemaRepresentationToGroupSchema( userDirectoryRepresentation.getGroupSchema() ) );
    userDirectorySettings.setMembershipSchema( membershipSchemaRepresentationToMembershipSchema( userDirectoryRepresentation.getMembershipSchema() ) );
    userDirectorySettings.setGroupMappingEnabled( userDirectoryRepresentation.isGroupMappingEnabled() );

    return userDirectorySettings;
  }

  /**
   * Returns the server settings, or null when the directory has no settings. The directory itself
   * must be non-null; toRepresentation checks that before calling. The other settings accessors
   * below follow the same pattern for their own part.
   */
  private ServerSettings userDirectorySettingsServerSettings(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return null;
    }
    return settings.getServerSettings();
  }

  /**
   * Reverse of the TLS converter, again copying the password array so the representation handed
   * out does not share the domain's array.
   */
  protected TlsOptionsRepresentation tlsOptionsToTlsOptionsRepresentation(TlsOptions tlsOptions) {
    if ( tlsOptions == null ) {
      return null;
    }

    TlsOptionsRepresentation tlsOptionsRepresentation = new TlsOptionsRepresentation();

    tlsOptionsRepresentation.setTrustStoreFileId( tlsOptions.getTrustStoreFileId() );
    char[] trustStorePassword = tlsOptions.getTrustStorePassword();
    if ( trustStorePassword != null ) {
      tlsOptionsRepresentation.setTrustStorePassword( Arrays.copyOf( trustStorePassword, trustStorePassword.length ) );
    }

    return tlsOptionsRepresentation;
  }

  protected ServerSettingsRepresentation serverSettingsToServerSettingsRepresentation(ServerSettings serverSettings) {
    if ( serverSettings == null ) {
      return null;
    }

    ServerSettingsRepresentation serverSettingsRepresentation = new ServerSettingsRepresentation();

    serverSettingsRepresentation.setHost( serverSettings.getHost() );
    serverSettingsRepresentation.setPort( serverSettings.getPort() );
    serverSettingsRepresentation.setBindDN( serverSettings.getBindDN() );
    serverSettingsRepresentation.setBindPassword( serverSettings.getBindPassword() );
    // The enum is written as name(), the exact form the reverse mapping accepts with Enum.valueOf,
    // so a constant survives a round trip unchanged.
    if ( serverSettings.getEncryption() != null ) {
      serverSettingsRepresentation.setEncryption( serverSettings.getEncryption().name() );
    }
    serverSettingsRepresentation.setVerifyCertificates( serverSettings.isVerifyCertificates() );
    serverSettingsRepresentation.setTlsOptions( tlsOptionsToTlsOptionsRepresentation( serverSettings.getTlsOptions() ) );

    return serverSettingsRepresentation;
  }

  private SyncSettings userDirectorySettingsSync(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return null;
    }
    return settings.getSync();
  }

  protected SyncSettingsRepresentation syncSettingsToSyncSettingsRepresentation(SyncSettings syncSettings) {
    if ( syncSettings == null ) {
      return null;
    }

    SyncSettingsRepresentation syncSettingsRepresentation = new SyncSettingsRepresentation();

    syncSettingsRepresentation.setInterval( syncSettings.getInterval() );

    return syncSettingsRepresentation;
  }

  private ConnectionRule userDirectorySettingsConnectionRule(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return null;
    }
    return settings.getConnectionRule();
  }

  protected ConnectionRuleRepresentation connectionRuleToConnectionRuleRepresentation(ConnectionRule connectionRule) {
    if ( connectionRule == null ) {
      return null;
    }

    ConnectionRuleRepresentation connectionRuleRepresentation = new ConnectionRuleRepresentation();

    connectionRuleRepresentation.setConnectTimeout( connectionRule.getConnectTimeout() );
    connectionRuleRepresentation.setResponseTimeout( connectionRule.getResponseTimeout() );

    return connectionRuleRepresentation;
  }

  private UserSchema userDirectorySettingsUserSchema(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return null;
    }
    return settings.getUserSchema();
  }

  protected UserSchemaRepresentation userSchemaToUserSchemaRepresentation(UserSchema userSchema) {
    if ( userSchema == null ) {
      return null;
    }

    UserSchemaRepresentation userSchemaRepresentation = new UserSchemaRepresentation();

    userSchemaRepresentation.setBaseDN( userSchema.getBaseDN() );
    userSchemaRepresentation.setUserFilter( userSchema.getUserFilter() );
    userSchemaRepresentation.setUsernameAttribute( userSchema.getUsernameAttribute() );
    userSchemaRepresentation.setFirstNameAttribute( userSchema.getFirstNameAttribute() );
    userSchemaRepresentation.setLastNameAttribute( userSchema.getLastNameAttribute() );
    userSchemaRepresentation.setEmailAttribute( userSchema.getEmailAttribute() );
    // A null scope leaves the representation's scope unset; a non-null one is written as its
    // constant name, matching what the reverse converter parses.
    if ( userSchema.getSearchScope() != null ) {
      userSchemaRepresentation.setSearchScope( userSchema.getSearchScope().name() );
    }

    return userSchemaRepresentation;
  }

  private GroupSchema userDirectorySettingsGroupSchema(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return null;
    }
    return settings.getGroupSchema();
  }

  protected GroupSchemaRepresentation groupSchemaToGroupSchemaRepresentation(GroupSchema groupSchema) {
    if ( groupSchema == null ) {
      return null;
    }

    GroupSchemaRepresentation groupSchemaRepresentation = new GroupSchemaRepresentation();

    groupSchemaRepresentation.setBaseDN( groupSchema.getBaseDN() );
    groupSchemaRepresentation.setGroupFilter( groupSchema.getGroupFilter() );
    groupSchemaRepresentation.setNameAttribute( groupSchema.getNameAttribute() );
    groupSchemaRepresentation.setDescriptionAttribute( groupSchema.getDescriptionAttribute() );
    if ( groupSchema.getSearchScope() != null ) {
      groupSchemaRepresentation.setSearchScope( groupSchema.getSearchScope().name() );
    }

    return groupSchemaRepresentation;
  }

  private MembershipSchema userDirectorySettingsMembershipSchema(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return null;
    }
    return settings.getMembershipSchema();
  }

  protected MembershipSchemaRepresentation membershipSchemaToMembershipSchemaRepresentation(MembershipSchema membershipSchema) {
    if ( membershipSchema == null ) {
      return null;
    }

    MembershipSchemaRepresentation membershipSchemaRepresentation = new MembershipSchemaRepresentation();

    // The type is written as its constant name, the form the reverse converter turns back into the
    // same MembershipType.
    if ( membershipSchema.getType() != null ) {
      membershipSchemaRepresentation.setType( membershipSchema.getType().name() );
    }
    membershipSchemaRepresentation.setGroupMembersAttribute( membershipSchema.getGroupMembersAttribute() );
    membershipSchemaRepresentation.setMemberOfGroupsAttribute( membershipSchema.getMemberOfGroupsAttribute() );

    return membershipSchemaRepresentation;
  }

  /**
   * Unlike the object accessors this returns a primitive, so missing settings read as false. The
   * representation therefore cannot tell disabled group mapping from absent settings.
   */
  private boolean userDirectorySettingsGroupMappingEnabled(UserDirectory userDirectory) {
    UserDirectorySettings settings = userDirectory.getSettings();
    if ( settings == null ) {
      return false;
    }
    return settings.isGroupMappingEnabled();
  }
}
