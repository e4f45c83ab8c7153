/*
 * @AutoService writes a service-loader entry for PlatformPluginModule, so a ServiceLoader lookup
 * finds this module. Its configure method then adds NetezzaPlatformInfo to the Guice set of
 * PlatformInfo.
 */
package platforms.netezza.di;

import com.quabevel.pro.platform.api.di.PlatformPluginModule;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.google.auto.service.AutoService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

import platforms.netezza.NetezzaPlatformInfo;

@AutoService(PlatformPluginModule.class)
public class NetezzaPluginModule extends AbstractModule implements PlatformPluginModule {

    @Override
    protected void configure() {
        // Singleton scope gives the set one shared NetezzaPlatformInfo per injector, whatever the
        // number of connections.
        Multibinder.newSetBinder(binder(), PlatformInfo.class)
                .addBinding().to(NetezzaPlatformInfo.class).in(Scopes.SINGLETON);
    }
}
