/*
 * Binds the shared-state interfaces to their in-process implementations in Guice.
 */
package com.quabevel.pro.shared.local.di;

import com.quabevel.pro.shared.api.AtomicFactory;
import com.quabevel.pro.shared.api.CollectionFactory;
import com.quabevel.pro.shared.api.LockFactory;
import com.quabevel.pro.shared.local.core.LocalAtomicFactory;
import com.quabevel.pro.shared.local.core.LocalCollectionFactory;
import com.quabevel.pro.shared.local.core.LocalLockFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/** Shared locks, values and collections for a single-node installation. */
public class LocalSharedModule extends AbstractModule {

  @Override
  protected void configure() {
    // Each factory holds its own name map, so the singleton scope matters: two instances would
    // hand out different locks, values or collections for one name.
    bind(LockFactory.class).to(LocalLockFactory.class).in(Scopes.SINGLETON);
    bind(AtomicFactory.class).to(LocalAtomicFactory.class).in(Scopes.SINGLETON);
    bind(CollectionFactory.class).to(LocalCollectionFactory.class).in(Scopes.SINGLETON);
  }
}
