/*
 * Static helpers for batches of FQNs and lists of objects.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class DbObjectUtil {
    private DbObjectUtil() {
    }

    /**
     * The category path shared by all the FQNs, for example DATABASES, TABLES; FQNs of different
     * paths cannot be read in one batch.
     */
    public static List<EntityCategory> getListPathOrThrow(Collection<DbObjectFqn> fqns) {
        // Example: table FQNs db1.t1 and db2.t2 both map to [DATABASES, TABLES] and give that
        // path, while mixing in an FQN of another kind gives two distinct paths and throws.
        var paths = fqns.stream()
                .map(fqn -> fqn.getComponents().stream().map(FqnComponent::getCategory).toList())
                .distinct()
                .toList();
        // An empty input yields no path and an empty FQN yields an empty path, so both throw.
        if (paths.size() != 1 || paths.getFirst().isEmpty()) {
            throw new QuabevelRuntimeException("The FQNs %s do not share one category path".formatted(fqns));
        }
        return paths.getFirst();
    }

    public static List<DbObject> castToDbObjectList(List<? extends DbObject> objects) {
        // Copies into an unmodifiable List<DbObject>, widening the element type; List.copyOf
        // rejects null elements.
        return List.copyOf(objects);
    }

    /**
     * The first object whose name equals {@code rawNameToFind} once both are normalized.
     */
    public static <T extends DbObject> Optional<T> findObjectWithRawNameToFind(List<T> objects, String rawNameToFind,
            Function<String, String> normalizer) {
        // The search name is normalized once, while each object's SQL name from getName is
        // normalized on every comparison.
        var nameToFind = normalizer.apply(rawNameToFind);
        return objects.stream()
                .filter(object -> normalizer.apply(object.getName()).equals(nameToFind))
                .findFirst();
    }
}
