package com.quabevel.pro.platform.commonapi.connection.info;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ValueUtils;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Connection info of platforms whose root level is the schema, reached by host name. The schema is kept under
 * the root category's override; a fresh connection without one gets getDefaultSchema().
 */
public abstract class AbstractConnectionWithSchemaAndHostInfo extends AbstractConnectionWithDatabaseInfo
        implements ProviderConnectionWithSchemaInfo {

    protected AbstractConnectionWithSchemaAndHostInfo(Platform platform, ConnectionParameters connectionParameters,
                                                      @Nullable Map<String, Object> overrides,
                                                      boolean isDatabaseRequired,
                                                      RootEntityCategory rootEntityCategory,
                                                      ConnectionInfoConstructorMode mode) {
        // the required schema is checked here, once the default schema has had its chance
        super(platform, connectionParameters, overrides, false, rootEntityCategory, mode);
        if (mode == ConnectionInfoConstructorMode.INITIAL && CommonStringUtils.isBlank(getSchema())) {
            getDefaultSchema().map(ValueUtils::normalizeValue).ifPresent(schema -> this.connectionParameters
                    .setStringValueOrRemoveIfEmpty(rootEntityCategory.getOverrideName(), schema));
        }
        if (isDatabaseRequired && CommonStringUtils.isBlank(getSchema())) {
            throw new QuabevelRuntimeException("%s must be provided".formatted(rootEntityCategory.getEntityCategory()
                    .getName()));
        }
    }

    /**
     * The schema default is applied by this class, after subclasses can answer getDefaultSchema().
     */
    @Override
    public Optional<String> getDefaultDatabase() {
        return Optional.empty();
    }

    @Override
    @Nullable
    public String getSchema() {
        return connectionParameters.getStringValue(getRootEntityCategory().getOverrideName(),
                getRootEntityCategory().getEntityCategory().getName()).orElse(null);
    }

    public String getHost() {
        return connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_HOST);
    }
}
