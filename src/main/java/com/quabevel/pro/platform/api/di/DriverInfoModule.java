package com.quabevel.pro.platform.api.di;

import com.google.inject.Module;

/**
 * The Guice module that adds a plug-in's JDBC driver descriptions, found with {@link java.util.ServiceLoader}.
 */
public interface DriverInfoModule extends Module {
}
