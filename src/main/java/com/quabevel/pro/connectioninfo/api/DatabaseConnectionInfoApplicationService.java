package com.quabevel.pro.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoApplicationService;

/**
 * The current user's saved database connections, and the template connections shared with them.
 */
public interface DatabaseConnectionInfoApplicationService
        extends ConnectionInfoApplicationService<DatabaseConnectionInfoRepresentation> {
}
