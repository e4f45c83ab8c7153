/*
 * Guice wiring for the licence feature: the policy id becomes a named String, the Jdbi
 * repositories, the three mappers and the services are bound, and the RPC service joins the shared
 * map under the key license.
 */
package com.quabevel.pro.license.di;

import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.license.core.application.LicenseApplicationServiceImpl;
import com.quabevel.pro.license.core.application.mappers.InstallationInfoMapper;
import com.quabevel.pro.license.core.application.mappers.LicenseInfoMapper;
import com.quabevel.pro.license.core.application.mappers.LicenseOwnerValidationMapper;
import com.quabevel.pro.license.core.domain.model.licenseserver.LicenseServer;
import com.quabevel.pro.license.core.domain.model.validation.LicenseKeyValidationService;
import com.quabevel.pro.license.infrastructure.persistence.JdbiInstallationInfoRepository;
import com.quabevel.pro.license.infrastructure.persistence.JdbiLicenseRepository;
import com.quabevel.pro.license.infrastructure.rpc.LicenseRpcService;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.util.List;

import org.mapstruct.factory.Mappers;

/**
 * The licence service, its storage and its licence-server client (at the "licenseServerUrl" the application binds).
 * The policy id is the one a requested free licence is asked for.
 */
public class LicenseServiceModule extends AbstractModule {
    private final String licensePolicyId;

    public LicenseServiceModule(final String licensePolicyId) {
        this.licensePolicyId = licensePolicyId;
    }

    @Override
    protected void configure() {
        // Makes the constructor argument injectable as a String named licensePolicyId.
        bind(String.class).annotatedWith(Names.named("licensePolicyId")).toInstance(licensePolicyId);
        // Hands both Jdbi repository interfaces to JdbiRepositoryModule in one list.
        install(new JdbiRepositoryModule(List.of(JdbiLicenseRepository.class, JdbiInstallationInfoRepository.class)));

        // Mappers.getMapper loads the class named after the interface with Impl added, so these
        // bind the Impl classes, each as one shared instance.
        bind(InstallationInfoMapper.class).toInstance(Mappers.getMapper(InstallationInfoMapper.class));
        bind(LicenseInfoMapper.class).toInstance(Mappers.getMapper(LicenseInfoMapper.class));
        bind(LicenseOwnerValidationMapper.class).toInstance(Mappers.getMapper(LicenseOwnerValidationMapper.class));

        // Singleton scope means one HttpClient and one mapper copy serve every licence-server
        // call.
        bind(LicenseServer.class).in(Scopes.SINGLETON);
        bind(LicenseKeyValidationService.class).in(Scopes.SINGLETON);
        bind(LicenseApplicationService.class).to(LicenseApplicationServiceImpl.class).in(Scopes.SINGLETON);

        // MapBinder merges entries from all modules into one map; a second binding under license
        // would fail injector creation unless duplicates are permitted.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("license").to(LicenseRpcService.class);
    }
}
