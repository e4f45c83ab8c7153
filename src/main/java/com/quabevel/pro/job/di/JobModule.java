/*
 * Declares the descriptor set and binds one InProcessJobService for both service interfaces, so
 * executing and monitoring share the same run history.
 */
package com.quabevel.pro.job.di;

import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.job.api.JobExecutionService;
import com.quabevel.pro.job.api.JobMonitorService;
import com.quabevel.pro.job.core.InProcessJobService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds the job runner; areas add their JobDescriptor to the set declared here.
 */
public class JobModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declaring the set here lets it be injected as empty when no area adds a descriptor.
        Multibinder.newSetBinder(binder(), new TypeLiteral<JobDescriptor<? extends ExecutableJobParameters>>() {
        });
        // Singleton scope is what makes the two interface bindings reach the same instance.
        bind(InProcessJobService.class).in(Scopes.SINGLETON);
        bind(JobExecutionService.class).to(InProcessJobService.class);
        bind(JobMonitorService.class).to(InProcessJobService.class);
    }
}
