package com.quabevel.pro.dbbrowser.di;

import com.google.inject.AbstractModule;

/** Collects the usage of database browser sessions in this process. */
public class LocalSessionUsageCollectorModule extends AbstractModule {
}
