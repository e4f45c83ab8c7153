/*
 * Registers the MySQL driver description with Guice. It adds MySqlDriverInfo as one singleton
 * member of the shared DriverInfo set, and AutoService lists the module as a DriverInfoModule so a
 * service loader can find it.
 */
package com.quabevel.pro.platform.mysql.di;

import com.quabevel.pro.platform.api.di.DriverInfoModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.mysql.core.driver.MySqlDriverInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

@AutoService(DriverInfoModule.class)
public class MySqlDriverInfoModule extends AbstractModule implements DriverInfoModule {

	@Override
	protected void configure() {
		final Multibinder<DriverInfo> driverBinder = Multibinder.newSetBinder(binder(), DriverInfo.class);
		driverBinder.addBinding().to(MySqlDriverInfo.class).in(Scopes.SINGLETON);
	}
}
