package com.quabevel.pro.execution.client.pro.di;

import com.google.inject.AbstractModule;

/** The script execution client of the Pro edition. */
public class ProExecutionClientModule extends AbstractModule {
}
