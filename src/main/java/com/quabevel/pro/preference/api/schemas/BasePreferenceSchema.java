/*
 * Holds the fixed description of one typed preference; only the product set can be replaced after
 * construction, through withProducts. Subclasses fix the type T and supply convert, which
 * PreferenceServiceImpl uses to turn stored text and client or override values into T. The
 * validators then check converted values before they are stored. getId joins prefix and key, and
 * that id is the key used in storage, in overrides and in lookups.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.core.service.value.validation.PreferenceValueValidator;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * One preference: where it is shown, its default, and how values are checked. Its id is
 * {@code prefix.key}. A USER schema may name a SYSTEM schema: once a value is stored for that
 * system schema, it applies to every user instead of the user's own value.
 */
@Getter
public abstract class BasePreferenceSchema<T> {

    private final String prefix;
    private final String key;
    private final int order;
    private final String name;
    private final String group;
    @Nullable private final String subgroup;
    /**
     * Returned as is by PreferenceServiceImpl when nothing is stored; it is neither converted nor
     * validated.
     */
    @Nullable private final T defaultValue;
    /**
     * Checked for OVERRIDABLE_IN_TAB before a session override is applied.
     */
    private final Set<PreferenceSchemaOption> options;
    @Nullable private final String description;
    @Nullable private final PreferenceCondition condition;
    private final PreferenceScope scope;
    /**
     * Shares T with this schema because its stored value is converted with its own convert and
     * returned as this schema's value.
     */
    @Nullable private final BasePreferenceSchema<T> systemSchema;
    /**
     * Not final so that withProducts can replace it; only schemas whose set contains the running
     * product are listed.
     */
    private Set<Product> products;
    /**
     * Run in order on the converted value in setValue; the first error message stops the save.
     */
    private final List<? extends PreferenceValueValidator<? super T>> validators;

    protected BasePreferenceSchema(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable T defaultValue,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<T> systemSchema,
            Set<Product> products,
            List<? extends PreferenceValueValidator<? super T>> validators) {
        this.prefix = prefix;
        this.key = key;
        this.order = order;
        this.name = name;
        this.group = group;
        this.subgroup = subgroup;
        this.defaultValue = defaultValue;
        this.options = options;
        this.description = description;
        this.condition = condition;
        this.scope = scope;
        this.systemSchema = systemSchema;
        this.products = products;
        this.validators = validators;
    }

    /**
     * Builds a new EnumSet on each call, so schemas never share one product set.
     */
    protected static Set<Product> allProducts() {
        return EnumSet.allOf(Product.class);
    }

    /**
     * For example, prefix "editor" and key "fontSize" give "editor.fontSize", which is the id
     * setValue looks up and the id stored rows use.
     */
    public String getId() {
        return prefix + "." + key;
    }

    /**
     * Limits the schema to the given products; meant for constant initializers.
     */
    public BasePreferenceSchema<T> withProducts(Set<Product> products) {
        // Keeps the given set itself rather than a copy, so later changes to that set show
        // through.
        this.products = products;
        return this;
    }

    /**
     * Turns a stored text or a value sent by a client into this schema's type.
     *
     * @throws IllegalArgumentException when the value does not fit the type
     */
    public abstract T convert(Object value);
}
