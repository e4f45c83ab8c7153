package com.quabevel.pro.scriptexecutor.di;

import com.google.inject.AbstractModule;

/** Runs scripts whose results go to object stores. */
public class ObjectStoreExecutorModule extends AbstractModule {
}
