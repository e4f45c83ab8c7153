/*
 * @AutoService writes a service-loader entry for DriverInfoModule, so a ServiceLoader lookup finds
 * this module. Its configure method then adds NetezzaDriverInfo to the Guice set of DriverInfo.
 */
package platforms.netezza.di;

import com.quabevel.pro.platform.api.di.DriverInfoModule;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

import platforms.netezza.NetezzaDriverInfo;

@AutoService(DriverInfoModule.class)
public class NetezzaDriverInfoModule extends AbstractModule implements DriverInfoModule {

    @Override
    protected void configure() {
        // Singleton scope gives the set one shared NetezzaDriverInfo per injector.
        Multibinder.newSetBinder(binder(), DriverInfo.class)
                .addBinding().to(NetezzaDriverInfo.class).in(Scopes.SINGLETON);
    }
}
