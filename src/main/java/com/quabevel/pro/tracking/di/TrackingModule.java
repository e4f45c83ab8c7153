/*
 * Installs tracking: it binds the given TrackingConfig and LoggingTrackingService, and attaches
 * TrackExceptionsInterceptor to every annotated method of any class.
 */
package com.quabevel.pro.tracking.di;

import com.quabevel.pro.tracking.api.TrackExceptions;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.tracking.core.LoggingTrackingService;
import com.quabevel.pro.tracking.core.TrackExceptionsInterceptor;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.matcher.Matchers;

public class TrackingModule extends AbstractModule {

    private final TrackingConfig config;

    public TrackingModule(TrackingConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {
        // The config comes from the module's constructor, so its executor is chosen by whoever
        // installs the module.
        bind(TrackingConfig.class).toInstance(config);
        bind(TrackingService.class).to(LoggingTrackingService.class).in(Scopes.SINGLETON);

        // Created here because bindInterceptor needs an instance; requestInjection fills its
        // TrackingService provider when the injector is built.
        TrackExceptionsInterceptor interceptor = new TrackExceptionsInterceptor();
        requestInjection(interceptor);
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(TrackExceptions.class), interceptor);
    }
}
