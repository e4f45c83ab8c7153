package com.quabevel.pro.task.di;

import com.google.inject.AbstractModule;

/** Task service of the Pro edition. No code of that part is in this program, so it binds nothing. */
public class ProTaskServiceModule extends AbstractModule {
}
