/*
 * Declares a named value that callers read, set, or replace only when it holds an expected value.
 */
package com.quabevel.pro.shared.api;

import javax.annotation.Nullable;

/** A value shared under a name. Values are compared by equals, not identity. */
public interface SharedAtomicObject<T> {

  @Nullable
  T get();

  void set(@Nullable T value);

  boolean compareAndSet(@Nullable T expected, @Nullable T value);
}
