/*
 * Binds the activity logging service to the log-writing implementation for the Pro edition.
 */
package com.quabevel.pro.activity.di;

import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.core.LoggingActivityLoggingService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class ProActivityLogModule extends AbstractModule {

    @Override
    protected void configure() {
        // A singleton, so all injection points share one logger-backed instance.
        bind(ActivityLoggingService.class).to(LoggingActivityLoggingService.class).in(Scopes.SINGLETON);
    }
}
