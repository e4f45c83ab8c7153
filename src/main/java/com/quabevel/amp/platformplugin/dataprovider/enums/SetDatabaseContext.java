package com.quabevel.amp.platformplugin.dataprovider.enums;

/**
 * Why a data provider switches its database.
 */
public enum SetDatabaseContext {
    /** A connection override asked for another database than the connection's. */
    OVERRIDE
}
