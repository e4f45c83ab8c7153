/*
 * Lets callers ask any implementing connection info for its database user.
 */
package com.quabevel.amp.platformplugin.connectioninfo;

/**
 * Connection info that knows the database user it connects as.
 */
public interface UserSource {

    String getUser();
}
