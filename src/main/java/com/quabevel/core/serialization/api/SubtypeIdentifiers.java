/*
 * Scans the given packages with ClassGraph for classes carrying @SubtypeIdentifier, loads each
 * one, and registers it with the mapper as a NamedType under its identifier. The scan result is
 * closed by try-with-resources, and the same mapper is returned so the call can be chained while
 * building it.
 */
package com.quabevel.core.serialization.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

/**
 * Makes @SubtypeIdentifier names known to Jackson, so a base type with
 * {@code @JsonTypeInfo(use = JsonTypeInfo.Id.NAME)} is written and read under them.
 */
public final class SubtypeIdentifiers {

    private SubtypeIdentifiers() {
    }

    public static ObjectMapper registerAll(ObjectMapper mapper, String... packages) {
        try (ScanResult scan = new ClassGraph().enableAnnotationInfo().acceptPackages(packages).scan()) {
            for (ClassInfo classInfo : scan.getClassesWithAnnotation(SubtypeIdentifier.class)) {
                Class<?> type = classInfo.loadClass();
                mapper.registerSubtypes(new NamedType(type, type.getAnnotation(SubtypeIdentifier.class).identifier()));
            }
        }
        return mapper;
    }
}
