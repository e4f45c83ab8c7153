package com.quabevel.pro.scheduler.di;

import com.google.inject.AbstractModule;

/** Scheduler of the Pro edition. Only the Team directory sync schedules jobs, so Pro binds nothing. */
public class ProSchedulerModule extends AbstractModule {
}
