/*
 * Guice wiring for lineage: it declares the set of lineage domains, binds the composer and the RPC
 * service as singletons, and adds the RPC resource to the shared set of auto-discovered resources.
 */
package com.quabevel.core.lineage.di;

import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.core.lineage.core.LineageComposer;
import com.quabevel.core.lineage.infrastructure.resource.LineageRpcResource;
import com.quabevel.core.lineage.infrastructure.rpc.LineageRpcService;
import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

public class LineageModule extends AbstractModule {

	@Override
	protected void configure() {
		// Declares the set of lineage domains so it is bound even when no domain contributes to it.
		Multibinder.newSetBinder(binder(), LineageDomain.class);

		bind(LineageComposer.class).in(Scopes.SINGLETON);
		bind(LineageRpcService.class).in(Scopes.SINGLETON);
		// The resource joins the AutoDiscoveryResource set rather than being bound on its own, and
		// its singleton scope means one instance serves every request.
		Multibinder.newSetBinder(binder(), AutoDiscoveryResource.class)
				.addBinding().to(LineageRpcResource.class).in(Scopes.SINGLETON);
	}

}
