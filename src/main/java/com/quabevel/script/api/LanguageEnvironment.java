/*
 * Immutable bundle of the services that parsing and evaluation share, made through a nested
 * Builder. The builder takes the package system and query processor up front and defaults the
 * rest; build passes it to the private constructor, which fills in a platform service and standard
 * library when none was given.
 */
package com.quabevel.script.api;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.script.api.execution.sql.PlatformPluginPlatformServiceAdapter;
import com.quabevel.script.api.execution.sql.PlatformPluginQueryTagsValidatorAdapter;
import com.quabevel.script.core.lang.runtime.ErrorPositionFactory;
import com.quabevel.script.core.lang.runtime.std.StdLibrary;

import javax.annotation.Nullable;

/** Everything a parse or evaluation of scripts needs besides the scripts themselves. */
public final class LanguageEnvironment {
    public final PackageSystem packageSystem;
    public final LanguageQueryProcessor queryProcessor;
    public final ParametersContext parametersContext;
    public final String defaultCodeBlockType;
    @Nullable
    public final CodeLexer codeLexer;
    /**
     * Null unless the builder was given a validator.
     */
    @Nullable
    public final PlatformPluginQueryTagsValidatorAdapter queryTagsValidator;
    public final PlatformPluginPlatformServiceAdapter platformService;
    public final StdLibrary stdLibrary;
    public final ErrorPositionFactory errorPositionFactory;

    private LanguageEnvironment(Builder b) {
        this.packageSystem = b.packageSystem;
        this.queryProcessor = b.queryProcessor;
        this.parametersContext = b.parametersContext;
        this.defaultCodeBlockType = b.defaultCodeBlockType;
        this.codeLexer = b.codeLexer;
        this.queryTagsValidator = b.queryTagsValidator;
        // Order matters: the platform service is resolved first because the default standard
        // library is created from it.
        this.platformService = b.platformService != null ? b.platformService : PlatformPluginPlatformServiceAdapter.create(null, null);
        // A supplied stdLibrary is kept as is; otherwise one is created over the resolved platform
        // service.
        this.stdLibrary = b.stdLibrary != null ? b.stdLibrary : StdLibrary.create(platformService);
        // Always a new factory; the builder offers no way to supply one.
        this.errorPositionFactory = new ErrorPositionFactory();
    }

    public static Builder builder(PackageSystem packageSystem, LanguageQueryProcessor queryProcessor) {
        return new Builder(packageSystem, queryProcessor);
    }

    public static final class Builder {
        private final PackageSystem packageSystem;
        private final LanguageQueryProcessor queryProcessor;
        /**
         * Defaults for optional settings; fields left null here are either filled by the
         * constructor or allowed to stay null.
         */
        private ParametersContext parametersContext = ParametersContext.disabled();
        private String defaultCodeBlockType = "sql";
        private CodeLexer codeLexer;
        private PlatformPluginQueryTagsValidatorAdapter queryTagsValidator;
        private PlatformPluginPlatformServiceAdapter platformService;
        private StdLibrary stdLibrary;

        /**
         * Private, so builder() is the only way in and the two required services are always
         * passed.
         */
        private Builder(PackageSystem packageSystem, LanguageQueryProcessor queryProcessor) {
            this.packageSystem = packageSystem;
            this.queryProcessor = queryProcessor;
        }

        /**
         * Each setter returns this for chaining; a later call overwrites an earlier one.
         */
        public Builder parametersContext(ParametersContext parametersContext) {
            this.parametersContext = parametersContext;
            return this;
        }

        public Builder defaultCodeBlockType(String defaultCodeBlockType) {
            this.defaultCodeBlockType = defaultCodeBlockType;
            return this;
        }

        public Builder codeLexer(CodeLexer codeLexer) {
            this.codeLexer = codeLexer;
            return this;
        }

        public Builder queryTagsValidator(PlatformPluginQueryTagsValidatorAdapter queryTagsValidator) {
            this.queryTagsValidator = queryTagsValidator;
            return this;
        }

        public Builder platformService(PlatformPluginPlatformServiceAdapter platformService) {
            this.platformService = platformService;
            return this;
        }

        public Builder stdLibrary(StdLibrary stdLibrary) {
            this.stdLibrary = stdLibrary;
            return this;
        }

        public LanguageEnvironment build() {
            // Each call builds a new environment from the current values, each with its own
            // default platform service and library when none were set.
            return new LanguageEnvironment(this);
        }
    }
}
