package com.quabevel.pro.platform.api.di;

import com.google.inject.Module;

/**
 * The Guice module of a platform plug-in, found with {@link java.util.ServiceLoader}.
 */
public interface PlatformPluginModule extends Module {
}
