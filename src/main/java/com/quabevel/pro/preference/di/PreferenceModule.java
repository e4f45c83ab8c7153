/*
 * Guice module that wires the preference feature. It creates the contribution set and registers
 * the JDBI repository. It also binds PreferenceService to a single PreferenceServiceImpl and adds
 * PreferenceRpcService to the string-keyed RPC service map.
 */
package com.quabevel.pro.preference.di;

import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.core.repository.JdbiPreferenceValueRepository;
import com.quabevel.pro.preference.core.service.PreferenceServiceImpl;
import com.quabevel.pro.preference.infrastructure.rpc.PreferenceRpcService;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

/**
 * Binds the preference service; areas add their schemas to the PreferenceContribution set.
 */
public class PreferenceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Declared here so the set exists even when no area contributes.
        Multibinder.newSetBinder(binder(), PreferenceContribution.class);
        install(new JdbiRepositoryModule(List.of(JdbiPreferenceValueRepository.class)));
        // One instance serves all users; the service holds no per-user fields and reads the
        // current user on each call.
        bind(PreferenceService.class).to(PreferenceServiceImpl.class).in(Scopes.SINGLETON);
        // The RPC map holds this service under the key "preference"; Guice's MapBinder reports a
        // second binding with the same key as an error.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("preference").to(PreferenceRpcService.class).in(Scopes.SINGLETON);
    }
}
