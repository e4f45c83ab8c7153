/*
 * Hands out named locks, so callers can exclude one another by agreeing on a name.
 */
package com.quabevel.pro.shared.api;

import java.util.concurrent.locks.Lock;

public interface LockFactory {

  /** The same name gives the same lock. The lock is re-entrant: its holder may lock it again. */
  Lock getLock(String name);
}
