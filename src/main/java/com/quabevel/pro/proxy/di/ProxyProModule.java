package com.quabevel.pro.proxy.di;

import com.google.inject.AbstractModule;

/** Proxy support of the Pro edition. Nothing in this program reads proxy settings, so it binds nothing. */
public class ProxyProModule extends AbstractModule {
}
