/*
 * Carries the per-command state a command handler needs: the platform instance, the command key,
 * connection overrides, and a DataProvider that is opened lazily. The first getProvider call runs
 * the supplier and caches the result, and close releases it. A getProvider call after close opens
 * a new provider through the supplier.
 */
package com.quabevel.pro.platform.commonapi.command.handler;

import static com.pivovarit.function.ThrowingSupplier.unchecked;

import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.pivovarit.function.ThrowingSupplier;

import java.sql.SQLException;
import java.util.Map;

public class CommandExecutionContext implements AutoCloseable {

    private final CommonPlatformInstance platformInstance;
    private final String commandKey;
    private final Map<String, Object> connectionOverrides;

    private final ThrowingSupplier<DataProvider, SQLException> providerSupplier;
    private DataProvider provider;

    public CommandExecutionContext(CommonPlatformInstance platformInstance, ThrowingSupplier<DataProvider, SQLException> providerSupplier, String commandKey) {
        this(platformInstance, providerSupplier, commandKey, Map.of());
    }

    public CommandExecutionContext(CommonPlatformInstance platformInstance, ThrowingSupplier<DataProvider, SQLException> providerSupplier, String commandKey,
                            Map<String, Object> connectionOverrides) {
        this.platformInstance = platformInstance;
        this.providerSupplier = providerSupplier;
        this.commandKey = commandKey;
        // A null overrides map is replaced by an empty immutable map, so getConnectionOverrides
        // never returns null.
        this.connectionOverrides = connectionOverrides == null ? Map.of() : connectionOverrides;
    }

    public DataProvider getProvider() {
        if (this.provider != null) {
            return this.provider;
        }
        // A SQLException from the supplier is rethrown as an unchecked exception. The field then
        // stays null, so the next call runs the supplier again.
        this.provider = unchecked(providerSupplier).get();
        return this.provider;
    }

    @Override
    public void close() {
        if (this.provider != null) {
            this.provider.close();
            // Clearing the field makes a second close a no-op instead of closing the provider
            // twice.
            this.provider = null;
        }
    }

    public CommonPlatformInstance getPlatformInstance() {
        return platformInstance;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public Map<String, Object> getConnectionOverrides() {
        return connectionOverrides;
    }
}
