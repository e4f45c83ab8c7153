/*
 * Hands out named shared values, so callers reach one value through its name.
 */
package com.quabevel.pro.shared.api;

public interface AtomicFactory {

  /** The same name gives the same object; it starts out holding null. */
  <T> SharedAtomicObject<T> getAtomicObject(String name, Class<T> type);
}
