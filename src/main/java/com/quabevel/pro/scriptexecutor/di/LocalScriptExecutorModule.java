package com.quabevel.pro.scriptexecutor.di;

import com.google.inject.AbstractModule;

/** Runs scripts in this process. */
public class LocalScriptExecutorModule extends AbstractModule {
}
