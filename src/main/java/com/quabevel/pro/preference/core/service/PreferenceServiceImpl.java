/*
 * Resolves and stores preference values for the current user over the contributed schemas. Each
 * public call builds a Stored snapshot that reads the system values and the user's values once,
 * and valueOf resolves a schema against that snapshot. visibleSchemas filters contributions by
 * role and schemas by the running product. Both the listings and setValue use it, so a schema a
 * user is not shown cannot be set either. setValue converts, validates, and then saves or deletes
 * text.
 */
package com.quabevel.pro.preference.core.service;

import static com.quabevel.pro.preference.core.repository.PreferenceValueRepository.SYSTEM_USER_ID;

import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.preference.api.PreferenceValueRepresentation;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.representations.PreferenceSchemaRepresentation;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.core.repository.PreferenceValueRepository;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Keeps values in the app database; defaults come from the contributed schemas.
 */
public class PreferenceServiceImpl implements PreferenceService {

    private final Set<PreferenceContribution> contributions;
    private final PreferenceValueRepository repository;
    private final UserClientService userClientService;
    private final ApplicationInfoService applicationInfoService;

    @Inject
    public PreferenceServiceImpl(
            Set<PreferenceContribution> contributions,
            PreferenceValueRepository repository,
            UserClientService userClientService,
            ApplicationInfoService applicationInfoService) {
        this.contributions = contributions;
        this.repository = repository;
        this.userClientService = userClientService;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public <T> T getValue(BasePreferenceSchema<T> schema) {
        // Builds a getter with no overrides, so the result is the system, stored or default value.
        return getValue(PreferenceValueGetter.builder(schema).build());
    }

    @Override
    public <T> T getValue(PreferenceValueGetter<T> getter) {
        // A fresh Stored per call reads both value maps: two repository queries, or one when no
        // user is signed in.
        return valueOf(getter.getSchema(), getter.getPreferenceOverrides(), new Stored());
    }

    @Override
    public Collection<PreferenceValueRepresentation> getValues() {
        // One Stored shared by every schema means each map is read once and all values come from
        // the same snapshot.
        Stored stored = new Stored();
        // Null overrides mean session overrides never affect this listing.
        return visibleSchemas().stream()
                .map(schema -> new PreferenceValueRepresentation(schema.getId(), valueOf(schema, null, stored)))
                .toList();
    }

    @Override
    public Collection<PreferenceSchemaRepresentation> getSchemas() {
        Stored stored = new Stored();
        // For example, a USER schema whose systemSchema has a stored system row reports false,
        // while that SYSTEM schema itself reports true.
        return visibleSchemas().stream()
                .map(schema -> new PreferenceSchemaRepresentation(schema.getId(),
                        schema.getScope() == PreferenceScope.SYSTEM
                                ? stored.system.containsKey(schema.getId())
                                : !stored.enforcedBySystem(schema)))
                .toList();
    }

    @Override
    public void setValue(String id, @Nullable Object value) {
        // Only visible schemas are searched, so a consumer, or a schema of another product, gets
        // "Unknown preference"; if two contributions share an id, the first match wins.
        BasePreferenceSchema<Object> schema = visibleSchemas().stream()
                .filter(s -> s.getId().equals(id))
                .findFirst()
                .orElseThrow(() -> new ValidationException("Unknown preference: " + id));
        Object converted;
        try {
            // Null skips conversion, but the validators still run on null: RequiredValueValidator
            // refuses it and the others let it through.
            converted = value == null ? null : schema.convert(value);
        } catch (IllegalArgumentException e) {
            // Turns conversion failures, such as "abc" for an integer schema, into a
            // ValidationException prefixed with the schema name.
            throw new ValidationException(schema.getName() + ": " + e.getMessage());
        }
        // Validators run in list order and only the first error is reported; findFirst stops the
        // stream, so later validators are not called.
        schema.getValidators().stream()
                .map(validator -> validator.validate(converted))
                .flatMap(Optional::stream)
                .findFirst()
                .ifPresent(error -> {
                    throw new ValidationException(schema.getName() + ": " + error);
                });
        // SYSTEM values go under SYSTEM_USER_ID and are shared by all users; USER values go under
        // the current user's id.
        String userId = schema.getScope() == PreferenceScope.SYSTEM
                ? SYSTEM_USER_ID
                : userClientService.existingCurrentUserId();
        // Deleting the row instead of storing null lets valueOf fall back to the default, because
        // a missing row reads as null.
        if (converted == null) {
            repository.delete(id, userId);
        } else {
            // Stores the converted value's toString, which the schema's convert must read back;
            // for example, Integer 42 is saved as "42".
            repository.save(id, userId, converted.toString());
        }
    }

    /**
     * A stored value of the linked system schema wins over any override or user value. After that,
     * an override applies only to OVERRIDABLE_IN_TAB schemas, and then the scope picks the map to
     * read.
     */
    private <T> T valueOf(BasePreferenceSchema<T> schema, @Nullable Map<String, ?> overrides, Stored stored) {
        BasePreferenceSchema<T> systemSchema = schema.getSystemSchema();
        if (stored.enforcedBySystem(schema)) {
            // Converted with the system schema's own convert; both share T, so the result fits.
            return systemSchema.convert(stored.system.get(systemSchema.getId()));
        }
        Object override = overrides == null ? null : overrides.get(schema.getId());
        // An override for a non-overridable schema is ignored rather than refused, and an override
        // of null counts as absent.
        if (override != null && schema.getOptions().contains(PreferenceSchemaOption.OVERRIDABLE_IN_TAB)) {
            return schema.convert(override);
        }
        // A SYSTEM schema reads the system map even when no user is signed in; a USER schema then
        // reads an empty map and gets its default.
        String value = (schema.getScope() == PreferenceScope.SYSTEM ? stored.system : stored.user).get(schema.getId());
        // The default is returned as is, without conversion or validation.
        return value == null ? schema.getDefaultValue() : schema.convert(value);
    }

    /**
     * Contributed schemas of this product that the current user's role is shown.
     */
    @SuppressWarnings("unchecked")
    private List<BasePreferenceSchema<Object>> visibleSchemas() {
        // Non-consumers see every contribution; consumers see only contributions listing CONSUMER.
        boolean consumer = userClientService.isCurrentUserConsumer();
        // Rebuilt on every call, so contribute() runs each time, and a schema contributed twice
        // appears twice.
        return contributions.stream()
                .filter(c -> !consumer || c.visibleForRoles().contains(UserRoleRepresentation.CONSUMER))
                .flatMap(c -> c.contribute().stream())
                .map(s -> (BasePreferenceSchema<Object>) s)
                .filter(s -> s.getProducts().contains(applicationInfoService.getProduct()))
                .toList();
    }

    /**
     * The stored system values and the current user's, read once per call.
     */
    private class Stored {
        /**
         * Field initializers run when Stored is created, so both reads happen eagerly, through the
         * outer service's repository and user service.
         */
        private final Map<String, String> system = repository.findAll(SYSTEM_USER_ID);
        /**
         * With no signed-in user the map is empty, so only system values and defaults apply.
         */
        private final Map<String, String> user = userClientService.currentUserId()
                .map(repository::findAll)
                .orElse(Map.of());

        /**
         * True only when the schema names a system schema and a system row exists under that
         * schema's id; the schema's own scope plays no part.
         */
        private boolean enforcedBySystem(BasePreferenceSchema<?> schema) {
            return schema.getSystemSchema() != null && system.containsKey(schema.getSystemSchema().getId());
        }
    }
}
