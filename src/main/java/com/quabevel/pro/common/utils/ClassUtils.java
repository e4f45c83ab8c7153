/*
 * Builds Guice type keys for generic sets.
 */
package com.quabevel.pro.common.utils;

import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.util.Set;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The Guice type of Set&lt;T&gt;, the key under which a Multibinder exposes its set.
     */
    @SuppressWarnings("unchecked")
    public static <T> TypeLiteral<Set<T>> getSetTypeLiteral(Class<T> elementType) {
        // Types.setOf yields a java.lang.reflect type without compile-time generics, and
        // TypeLiteral.get returns TypeLiteral<?>, hence the unchecked cast.
        return (TypeLiteral<Set<T>>) TypeLiteral.get(Types.setOf(elementType));
    }
}
