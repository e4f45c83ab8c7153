/*
 * Extends database-level connection info with a schema level. The schema is stored in the
 * connection parameters under the schema category's override key and is also cached in a field for
 * getSchema. Before the superclass sees the overrides, the constructor adjusts them so that
 * switching to another database drops the inherited schema. In INITIAL mode it then fills in the
 * subclass's default schema, and finally applies and removes any schema override. Later calls to
 * applyOverride handle the schema key here and pass every other key to the superclass.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ValueUtils;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

public abstract class AbstractConnectionWithDatabaseAndSchemaInfo extends AbstractConnectionWithDatabaseInfo
		implements ProviderConnectionWithSchemaInfo {

	/**
	 * Normalized schema name; the constructor and each schema override keep it in step with the
	 * connection parameters, and it is null when no schema is set.
	 */
	private String schema;
	private final RootEntityCategory schemaEntityCategory;

	protected AbstractConnectionWithDatabaseAndSchemaInfo(
			final Platform platform,
			final ConnectionParameters connectionParameters,
			final Map<String, Object> overrides,
			final boolean isDatabaseRequired,
			final RootEntityCategory rootEntityCategory,
			final RootEntityCategory schemaEntityCategory,
			final UnaryOperator<String> normalizeDatabaseNameToCompare,
			final ConnectionInfoConstructorMode mode) {
		// The overrides are rewritten inside the super argument list because nothing may run
		// before super; the null schema entry this can add is applied later by
		// applySchemaOverride.
		super(
				platform,
				connectionParameters,
				resetSchemaIfDatabaseIsOverridden(
						connectionParameters,
						overrides,
						rootEntityCategory,
						schemaEntityCategory,
						normalizeDatabaseNameToCompare),
				isDatabaseRequired,
				rootEntityCategory,
				mode);
		this.schemaEntityCategory = schemaEntityCategory;

		// The default is written before overrides are applied, so any schema override, including
		// the null added on a database change, replaces it.
		if (mode == ConnectionInfoConstructorMode.INITIAL) {
			enforceDefaultSchemaInConstructor();
		}

		applySchemaOverride(overrides);

		schema = this.connectionParameters
				.getStringValue(
						schemaEntityCategory.getOverrideName(),
						schemaEntityCategory.getEntityCategory().getName())
				.orElse(null);
	}

	@Override
	public Optional<RootEntityCategory> getNextToRootEntityCategory() {
		return Optional.of(schemaEntityCategory);
	}

	@Override
	public String getOverrideDisplayName(final String overrideKey) {
		if (schemaEntityCategory.getOverrideName().equals(overrideKey)) {
			return schemaEntityCategory.getEntityCategory().getName();
		}

		return super.getOverrideDisplayName(overrideKey);
	}

	/**
	 * Mutates and returns the given map, so callers must pass a modifiable one. A null schema
	 * override is added only when all of these hold: the connection has a non-empty schema, the
	 * overrides name a non-empty database, they hold no schema key, and the two database names
	 * differ after normalization. Example: a connection with database sales and schema public,
	 * given overrides naming database hr, gets a null schema entry, so public is removed.
	 * Overrides naming sales again leave the map unchanged.
	 */
	private static Map<String, Object> resetSchemaIfDatabaseIsOverridden(
			final ConnectionParameters connectionParameters,
			final Map<String, Object> overrides,
			final RootEntityCategory rootEntityCategory,
			final RootEntityCategory schemaEntityCategory,
			final UnaryOperator<String> normalizeDatabaseNameToCompare) {
		if (overrides == null || overrides.isEmpty()) {
			return overrides;
		}

		final String connectionSchema = (String) connectionParameters.getParameters()
				.get(schemaEntityCategory.getOverrideName());

		if (CommonStringUtils.isNullOrEmpty(connectionSchema)) {
			return overrides;
		}

		final String overriddenDatabase = (String) overrides.get(rootEntityCategory.getOverrideName());

		if (CommonStringUtils.isNullOrEmpty(overriddenDatabase)) {
			return overrides;
		}

		if (overrides.containsKey(schemaEntityCategory.getOverrideName())) {
			return overrides;
		}

		final String connectionDatabase = (String) connectionParameters.getParameters()
				.get(rootEntityCategory.getOverrideName());

		if (!Objects.equals(
				normalizeDatabaseNameToCompare.apply(connectionDatabase),
				normalizeDatabaseNameToCompare.apply(overriddenDatabase))) {
			overrides.put(schemaEntityCategory.getOverrideName(), null);
		}

		return overrides;
	}

	@Override
	public void applyOverride(final String name, final Object value) {
		if (applySchemaOverride(name, value)) {
			return;
		}

		super.applyOverride(name, value);
	}

	@Override
	public abstract Optional<String> getDefaultSchema();

	@Override
	public Map<EntityCategory, DbObjectName> getNamesByCategory(final SqlQuoter quoter) {
		final HashMap<EntityCategory, DbObjectName> result = new HashMap<>(super.getNamesByCategory(quoter));

		getConnectionParameters()
				.getStringValue(
						schemaEntityCategory.getOverrideName(),
						schemaEntityCategory.getEntityCategory().getName())
				.ifPresent(
						name -> {
							final String quotedName = quoter.quoteIdentifierIfNotQuoted(name);
							final String unquotedName = quoter.unquoteIdentifierIfQuoted(name);
							result.put(
									schemaEntityCategory.getEntityCategory(), new DbObjectName(quotedName, unquotedName));
						});

		return Map.copyOf(result);
	}

	/**
	 * Runs only when no schema is set, so an explicit schema in the parameters is not replaced by
	 * the default.
	 */
	protected void enforceDefaultSchemaInConstructor() {
		if (getSchemaName().isEmpty()) {
			getNormalizedDefaultSchemaName()
					.ifPresent(
							defaultRootName -> connectionParameters.setStringValueOrRemoveIfEmpty(
									schemaEntityCategory.getOverrideName(),
									defaultRootName));
		}
	}

	protected Optional<String> getSchemaName() {
		return connectionParameters.getStringValue(
				schemaEntityCategory.getOverrideName(),
				schemaEntityCategory.getEntityCategory().getName());
	}

	private void applySchemaOverride(final Map<String, Object> overrides) {
		if (overrides != null && overrides.containsKey(schemaEntityCategory.getOverrideName())) {
			applySchemaOverride(
					schemaEntityCategory.getOverrideName(),
					overrides.get(schemaEntityCategory.getOverrideName()));

			overrides.remove(schemaEntityCategory.getOverrideName());
		}
	}

	/**
	 * Returning true lets applyOverride skip the superclass for the schema key; the value is
	 * normalized by ValueUtils before being stored in both the parameters and the field.
	 */
	private boolean applySchemaOverride(final String name, final Object value) {
		if (name.equals(schemaEntityCategory.getOverrideName())) {
			final String normalizedValue = (String) ValueUtils.normalizeValue(value);
			connectionParameters
					.putOrRemoveIfEmptyValue(schemaEntityCategory.getOverrideName(), normalizedValue);
			schema = normalizedValue;

			return true;
		}

		return false;
	}

	private Optional<String> getNormalizedDefaultSchemaName() {
		return getDefaultSchema().map(ValueUtils::normalizeValue);
	}

	@Override
	public String getSchema() {
		return schema;
	}

	public RootEntityCategory getSchemaEntityCategory() {
		return schemaEntityCategory;
	}
}
