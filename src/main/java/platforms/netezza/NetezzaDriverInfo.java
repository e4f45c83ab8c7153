/*
 * Lists the Netezza JDBC drivers provided with the platform. Each version maps to a single-jar
 * entry that uses the same driver class. The map is built once when the class loads and is
 * returned on every call.
 */
package platforms.netezza;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverIntegratedFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.ProvidedDriverClasses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NetezzaDriverInfo implements DriverInfo {
    private static final String DRIVER_CLASS_NAME = "org.netezza.Driver";
    private static final Map<String, PlatformDriverInfo> AVAILABLE_DRIVERS =
            createAvailableProvidedDrivers("11.1.0.0", "11.2.2.1", "11.3.1.3");

    @Override
    public Platform getPlatform() {
        return NetezzaPlatform.NETEZZA;
    }

    @Override
    public Map<String, PlatformDriverInfo> getAvailableProvidedDrivers() {
        return AVAILABLE_DRIVERS;
    }

    private static Map<String, PlatformDriverInfo> createAvailableProvidedDrivers(final String... versions) {
        final HashMap<String, PlatformDriverInfo> result = new HashMap<>();
        for (int i = 0; i < versions.length; i++) {
            final String version = versions[i];
            result.put(version, new PlatformDriverInfo(i,
                    List.of(new PlatformDriverIntegratedFileInfo(getJarName(version), false)),
                    new ProvidedDriverClasses(DRIVER_CLASS_NAME)));
        }
        return Map.copyOf(result);
    }

    private static String getJarName(final String version) {
        return String.format("nzjdbc-%s.jar", version);
    }
}
