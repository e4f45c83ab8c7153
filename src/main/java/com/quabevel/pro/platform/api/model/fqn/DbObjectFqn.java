/*
 * Immutable path of name-and-category components, compared by value, with queries for the last
 * component, the parent and fragments, and a check against an expected layout of categories. Every
 * accessor ending in OrThrow fails on an empty FQN instead of returning null. append and
 * getParentFqnOrThrow build new instances, so shared FQNs such as EMPTY_FQN never change.
 */
package com.quabevel.pro.platform.api.model.fqn;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.model.EntityCategoryDepth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

/**
 * Fully qualified name of a database object: its components from the outermost container (for
 * example the database) down to the object itself.
 */
@EqualsAndHashCode
public final class DbObjectFqn {
    /**
     * Used as the FQN of connect calls that are not tied to any object.
     */
    public static final DbObjectFqn EMPTY_FQN = new DbObjectFqn(List.of());

    private final List<FqnComponent> components;

    public DbObjectFqn(FqnComponent... components) {
        this(List.of(components));
    }

    public DbObjectFqn(List<FqnComponent> components) {
        // List.copyOf makes the FQN immutable and rejects null components.
        this.components = List.copyOf(components);
    }

    public List<FqnComponent> getComponents() {
        return components;
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public DbObjectFqn append(FqnComponent component) {
        // Copies first because components is unmodifiable; the original FQN is left unchanged.
        var appended = new ArrayList<>(components);
        appended.add(component);
        return new DbObjectFqn(appended);
    }

    public FqnComponent getLastComponentOrThrow() {
        if (components.isEmpty()) {
            throw new QuabevelRuntimeException("The FQN is empty");
        }
        return components.getLast();
    }

    public EntityCategory getCategoryOrThrow() {
        return getLastComponentOrThrow().getCategory();
    }

    public DbObjectName getObjectNameOrThrow() {
        return getLastComponentOrThrow().getObjectName();
    }

    /**
     * The name of the innermost component of one of the given categories, for example the database
     * of a column.
     */
    public DbObjectName getObjectNameOrThrow(EntityCategory... categories) {
        // Searches from the innermost component outwards, so for components d, s and t, asking for
        // the categories of both d and s returns the name of s.
        return components.reversed().stream()
                .filter(component -> component.getCategory().is(categories))
                .findFirst()
                .map(FqnComponent::getObjectName)
                .orElseThrow(() -> new QuabevelRuntimeException(
                        "FQN %s has no component of %s".formatted(this, Arrays.toString(categories))));
    }

    public String getNameOrThrow() {
        return getObjectNameOrThrow().getName();
    }

    public String getUnquotedNameOrThrow() {
        return getObjectNameOrThrow().getUnquotedName();
    }

    public DbObjectFqn getParentFqnOrThrow() {
        // Called only for its check: an empty FQN throws here instead of subList failing on -1; a
        // one-component FQN has an empty parent.
        getLastComponentOrThrow();
        return new DbObjectFqn(components.subList(0, components.size() - 1));
    }

    public DbObjectName getParentObjectNameOrThrow() {
        return getParentFqnOrThrow().getObjectNameOrThrow();
    }

    public Object getExtraObjectOrThrow() {
        // Only components built as FqnComponentWithExtraObject carry one; any other component
        // throws.
        if (getLastComponentOrThrow() instanceof FqnComponentWithExtraObject withExtraObject) {
            return withExtraObject.getExtraObject();
        }
        throw new QuabevelRuntimeException("FQN %s carries no extra object".formatted(this));
    }

    /**
     * True when the FQN names an object of one of the given categories.
     */
    public boolean isObject(EntityCategory... categories) {
        // Checks emptiness first, so an empty FQN gives false instead of throwing.
        return !isEmpty() && getCategoryOrThrow().is(categories);
    }

    /**
     * The FQN made of only the components of the given categories, for example the database part
     * of a table FQN.
     */
    public DbObjectFqn getFragment(Set<EntityCategory> categories) {
        // Keeps the matching components in their original order, so asking a db.t FQN for the
        // database category gives db; with no match the result is an empty FQN.
        return new DbObjectFqn(components.stream()
                .filter(component -> categories.contains(component.getCategory()))
                .toList());
    }

    public DbObjectFqn getFragment(EntityCategory... categories) {
        return getFragment(Set.of(categories));
    }

    /**
     * Checks that the components follow the given levels, each an {@link EntityCategory} or a
     * collection of alternative categories, and returns this FQN. A level whose categories may
     * repeat ({@link EntityCategoryDepth#ZERO_OR_MORE}) matches any number of components.
     */
    public DbObjectFqn verify(Object... levels) {
        // Example: with levels A, R and T, where R is ZERO_OR_MORE, the components A R R T and A T
        // pass, while A T T fails at the final check.
        int index = 0;
        for (Object level : levels) {
            // A single category is wrapped in a list, so both forms of a level are checked the
            // same way.
            Collection<?> allowed = level instanceof Collection<?> collection ? collection : List.of(level);
            // A level is repeatable only if all of its categories are ZERO_OR_MORE; an empty
            // collection also counts, because allMatch is true on empty input.
            boolean repeatable = allowed.stream()
                    .allMatch(category -> ((EntityCategory) category).getDepth() == EntityCategoryDepth.ZERO_OR_MORE);
            if (repeatable) {
                // Greedy: consumes every consecutive matching component and never backtracks, so a
                // later level of the same category finds none left.
                while (index < components.size() && allowed.contains(components.get(index).getCategory())) {
                    index++;
                }
            } else if (index < components.size() && allowed.contains(components.get(index).getCategory())) {
                index++;
            } else {
                throw notMatching(levels);
            }
        }
        // Components left over after the last level also fail the check.
        if (index != components.size()) {
            throw notMatching(levels);
        }
        return this;
    }

    private QuabevelRuntimeException notMatching(Object[] levels) {
        // Lists the category ids, so the error shows the layout that failed.
        var categories = components.stream().map(c -> c.getCategory().getId()).toList();
        return new QuabevelRuntimeException("FQN %s with categories %s does not match %s"
                .formatted(this, categories, Arrays.deepToString(levels)));
    }

    @Override
    public String toString() {
        // Joins the SQL names with dots, as in db.t; quoted names keep their quotes.
        return components.stream().map(FqnComponent::getName).collect(Collectors.joining("."));
    }
}
