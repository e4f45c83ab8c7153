/*
 * One call yields the connection models as a list; nothing here fixes their order or any caching.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.core.model.DatabaseConnectionModel;

import java.util.List;

/** The database connections of the current user. */
public interface DatabaseConnectionClientService {

    List<DatabaseConnectionModel> getUserConnections();
}
