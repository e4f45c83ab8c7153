/*
 * Base of the connection infos: it owns a private copy of the connection's parameters, fills in a
 * default database when a connection is first built, applies the root override and enforces a
 * required database. Subclasses supply the default, the JDBC URLs and properties, extra overrides
 * and copying. This class turns the CLIPBOARD alternatives into full URLs for display. The
 * constructor calls getDefaultDatabase and getDatabase before any subclass field is initialised.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ValueUtils;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * How to connect to a database of a platform: the connection's parameters (a copy, so overrides such as another
 * database stay in this object) and the JDBC URL and properties built from them.
 */
public abstract class AbstractConnectionWithDatabaseInfo {
    private static final String CONNECTION_STRINGS_DESCRIPTION = "JDBC connection string";

    protected final Platform platform;
    protected final ConnectionParameters connectionParameters;
    /**
     * Never set by the constructor, so it stays null until setDriverVersion is called.
     */
    protected ProviderConnectionDriverVersion driverVersion;
    /**
     * Fixes both the parameter key that holds the database and the only override name
     * applyOverride accepts.
     */
    private final RootEntityCategory rootEntityCategory;

    protected AbstractConnectionWithDatabaseInfo(
            Platform platform,
            ConnectionParameters connectionParameters,
            @Nullable Map<String, Object> overrides,
            boolean isDatabaseRequired,
            RootEntityCategory rootEntityCategory,
            ConnectionInfoConstructorMode mode) {
        this.platform = platform;
        // Copied so that the defaults and overrides written below change only this object, never
        // the caller's parameters.
        this.connectionParameters = connectionParameters.copy();
        this.rootEntityCategory = rootEntityCategory;
        // A default is filled only when no database is set yet. Example: INITIAL with no database
        // and a default of "main" stores the normalised "main" under the root override name.
        if (mode == ConnectionInfoConstructorMode.INITIAL && CommonStringUtils.isBlank(getDatabase())) {
            getDefaultDatabase().map(ValueUtils::normalizeValue).ifPresent(database -> this.connectionParameters
                    .setStringValueOrRemoveIfEmpty(rootEntityCategory.getOverrideName(), database));
        }
        // Not applyOverride: subclasses override it and their fields are not set yet.
        if (overrides != null && overrides.containsKey(rootEntityCategory.getOverrideName())) {
            // Runs after the default, so an explicit root override wins over it; other override
            // keys are neither applied nor checked here.
            applyRootOverride(overrides.get(rootEntityCategory.getOverrideName()));
        }
        // Checked last, so a required database may come from the parameters, the default or the
        // override; for a category named Database the message reads "Database must be provided".
        if (isDatabaseRequired && CommonStringUtils.isBlank(getDatabase())) {
            throw new QuabevelRuntimeException("%s must be provided".formatted(rootEntityCategory.getEntityCategory()
                    .getName()));
        }
    }

    /**
     * Called by this constructor in INITIAL mode before subclass fields are initialised, so
     * implementations cannot use their own instance fields.
     */
    public abstract Optional<String> getDefaultDatabase();

    public abstract AbstractConnectionWithDatabaseInfo copy();

    /**
     * getConnectionStrings calls this with CLIPBOARD and the version it is given, not the
     * driverVersion field, and uses every alternative.
     */
    public abstract ConnectionStringsAndProperties getConnectStringsAndProperties(
            ConnectionStringPurpose purpose, @Nullable ProviderConnectionDriverVersion driverVersion);

    public abstract String getTrackingAuthenticationMethod();

    /**
     * Empty means the key is unsupported: isKnownOverride rejects it and getOverrideDisplayName
     * shows the raw key.
     */
    protected abstract Optional<String> getExtraOverrideDisplayName(String overrideKey);

    /**
     * Separates the parameters in the URL; ';' unless the platform's URLs use another.
     */
    protected String getUrlParameterPairsSeparator() {
        return ";";
    }

    public Platform getPlatform() {
        return platform;
    }

    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    public String getDriverId() {
        return connectionParameters.getDriverId();
    }

    @Nullable
    public ProviderConnectionDriverVersion getDriverVersion() {
        return driverVersion;
    }

    public void setDriverVersion(@Nullable ProviderConnectionDriverVersion driverVersion) {
        this.driverVersion = driverVersion;
    }

    public RootEntityCategory getRootEntityCategory() {
        return rootEntityCategory;
    }

    /**
     * Empty by default; a subclass with a level below the root returns its category so that its
     * override name passes verifyOverrides.
     */
    public Optional<RootEntityCategory> getNextToRootEntityCategory() {
        return Optional.empty();
    }

    @Nullable
    public String getDatabase() {
        // Null when the root key is absent; a blank stored value is returned as is, which is why
        // callers test it with isBlank.
        return connectionParameters
                .getStringValue(rootEntityCategory.getOverrideName(), rootEntityCategory.getEntityCategory().getName())
                .orElse(null);
    }

    /**
     * Switches to another object of the root category (a null or blank value clears it).
     */
    public void applyOverride(String name, Object value) {
        // Any other name fails with the same message verifyOverrides uses.
        if (!rootEntityCategory.getOverrideName().equals(name)) {
            throw new QuabevelRuntimeException(unknownOverrideMessage(name));
        }
        applyRootOverride(value);
    }

    private void applyRootOverride(Object value) {
        // Normalised like the default database in the constructor before it is stored under the
        // root override name.
        connectionParameters.putOrRemoveIfEmptyValue(rootEntityCategory.getOverrideName(),
                ValueUtils.normalizeValue(value));
    }

    /**
     * Every override must be one this connection knows.
     */
    protected void verifyOverrides(@Nullable Map<String, Object> overrides) {
        if (overrides == null) {
            return;
        }
        // Stops at the first unknown key in the map's iteration order, so only one bad key is
        // reported even when several are present.
        overrides.keySet().stream()
                .filter(key -> !isKnownOverride(key))
                .findFirst()
                .ifPresent(key -> {
                    throw new QuabevelRuntimeException(unknownOverrideMessage(key));
                });
    }

    private boolean isKnownOverride(String key) {
        // A key is known when it is the root override name, the next-to-root override name, or has
        // an extra display name.
        return rootEntityCategory.getOverrideName().equals(key)
                || getNextToRootEntityCategory().map(next -> next.getOverrideName().equals(key)).orElse(false)
                || getExtraOverrideDisplayName(key).isPresent();
    }

    private String unknownOverrideMessage(String key) {
        return "Override '%s' is not supported by %s connections".formatted(key, platform.getName());
    }

    public String getOverrideDisplayName(String overrideKey) {
        if (rootEntityCategory.getOverrideName().equals(overrideKey)) {
            return rootEntityCategory.getEntityCategory().getName();
        }
        return getExtraOverrideDisplayName(overrideKey).orElse(overrideKey);
    }

    public Map<EntityCategory, DbObjectName> getNamesByCategory(SqlQuoter quoter) {
        String database = getDatabase();
        // A null or blank database gives an empty map rather than an entry without a name.
        if (CommonStringUtils.isBlank(database)) {
            return Map.of();
        }
        return Map.of(rootEntityCategory.getEntityCategory(),
                new DbObjectName(quoter.quoteIdentifierIfNotQuoted(database), quoter.unquoteIdentifierIfQuoted(database)));
    }

    /**
     * For example "ssl=true;loginTimeout=60" with ";" as separator.
     */
    protected String appendParameters(String separator, ParameterValue... parameters) {
        // Values are joined as they are, without escaping; no parameters give an empty string.
        return Arrays.stream(parameters)
                .map(parameter -> parameter.name() + "=" + parameter.value())
                .collect(Collectors.joining(separator));
    }

    /**
     * The URLs with every property written into them, as users paste them into other tools.
     */
    public ConnectionStrings getConnectionStrings(@Nullable ProviderConnectionDriverVersion driverVersion) {
        return new ConnectionStrings(CONNECTION_STRINGS_DESCRIPTION,
                getConnectStringsAndProperties(ConnectionStringPurpose.CLIPBOARD, driverVersion).alternatives().stream()
                        .map(AbstractConnectionWithDatabaseInfo::toFullUrl)
                        .toList());
    }

    private static String toFullUrl(ConnectionStringAndProperties connection) {
        String parameters = Stream.concat(
                        connection.getProperties().entrySet().stream(),
                        connection.getAdvancedProperties().entrySet().stream())
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> !connection.getConnectionStringParameters().contains(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(connection.getUrlParameterPairsSeparator()));
        // No separator is inserted before the parameters, so the connection string must already
        // end where they begin; without parameters the URL is returned unchanged.
        return connection.getConnectionString() + parameters;
    }
}
