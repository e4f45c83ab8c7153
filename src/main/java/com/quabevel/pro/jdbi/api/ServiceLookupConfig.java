/*
 * Holds the function that maps a class to a service instance; lookup applies it and casts the
 * result, and until setLookupFn is called every lookup throws.
 */
package com.quabevel.pro.jdbi.api;

import java.util.function.Function;

import org.jdbi.v3.core.config.JdbiConfig;

/** Lets SQL objects reach application services (the injector) through their handle's config. */
public class ServiceLookupConfig implements JdbiConfig<ServiceLookupConfig> {

  private Function<Class<?>, ?> lookupFn = type -> {
    throw new IllegalStateException("No service lookup set up for " + type.getName());
  };

  public ServiceLookupConfig() {
  }

  private ServiceLookupConfig(ServiceLookupConfig other) {
    this.lookupFn = other.lookupFn;
  }

  public void setLookupFn(Function<Class<?>, ?> lookupFn) {
    this.lookupFn = lookupFn;
  }

  public <T> T lookup(Class<T> type) {
    return type.cast(lookupFn.apply(type));
  }

  /**
   * The copy shares the current function, so setLookupFn calls made later on the original do not
   * reach registries copied earlier.
   */
  @Override
  public ServiceLookupConfig createCopy() {
    return new ServiceLookupConfig(this);
  }
}
