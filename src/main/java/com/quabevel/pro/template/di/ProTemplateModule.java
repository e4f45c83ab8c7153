/*
 * Binds TemplateService to a single ProTemplateService, so template connections are off wherever
 * this module is installed.
 */
package com.quabevel.pro.template.di;

import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.template.core.ProTemplateService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Template connections of the personal edition: none.
 */
public class ProTemplateModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(TemplateService.class).to(ProTemplateService.class).in(Scopes.SINGLETON);
    }
}
