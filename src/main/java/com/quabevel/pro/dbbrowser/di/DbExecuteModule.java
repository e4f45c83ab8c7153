package com.quabevel.pro.dbbrowser.di;

import com.google.inject.AbstractModule;

/** Query execution of the database browser. */
public class DbExecuteModule {

    private DbExecuteModule() {
    }

    /** Runs queries in this process. */
    public static class Local extends AbstractModule {
    }
}
