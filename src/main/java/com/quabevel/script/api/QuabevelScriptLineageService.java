/*
 * Declares the service that builds call lineage between the named blocks of a project. Guice's
 * ImplementedBy names the default class, so an injector binds it without an explicit module
 * binding. TargetLineagePackage lets callers narrow lineage to some sources and blocks of a
 * package.
 */
package com.quabevel.script.api;

import com.quabevel.script.core.DefaultQuabevelScriptLineageService;
import com.google.inject.ImplementedBy;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Lineage of the named code blocks of a project: which block calls which. The default implementation lets
 * injectors that don't install the script module still build the services that reach it.
 */
@ImplementedBy(DefaultQuabevelScriptLineageService.class)
public interface QuabevelScriptLineageService {

    /**
     * Both package lists are nullable; what a null list selects, and how failOnRunCondition is
     * used, is up to the implementation.
     */
    Lineage getProjectLineage(LanguageEnvironment environment,
                              @Nullable List<TargetLineagePackage> targetPackages,
                              @Nullable List<TargetLineagePackage> upstreamPackages,
                              boolean failOnRunCondition);

    /** True when a script of the project or of a package it imports has a :run_condition. */
    boolean isLineageRuntimeConfigMandatory(LanguageEnvironment env);

    /**
     * A package to build lineage for; the filters narrow it to some sources (by id) and to declarations (by
     * source id and coordinates). A null filter accepts everything.
     */
    record TargetLineagePackage(String id, @Nullable Predicate<String> sourceFilter,
                                @Nullable BiPredicate<String, Coordinates> blockFilter) {

        /**
         * Targets a whole package: both filters are null, so every source and every block is
         * accepted.
         */
        public TargetLineagePackage(String id) {
            this(id, null, null);
        }
    }
}
