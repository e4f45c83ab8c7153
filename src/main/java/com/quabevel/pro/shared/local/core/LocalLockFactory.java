/*
 * Keeps one ReentrantLock per name in a process-wide map, created on its first request, so locking
 * by name excludes threads of this process only.
 */
package com.quabevel.pro.shared.local.core;

import com.quabevel.pro.shared.api.LockFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** In-process locks for a single node. */
public class LocalLockFactory implements LockFactory {

  private final Map<String, Lock> locks = new ConcurrentHashMap<>();

  @Override
  public Lock getLock(String name) {
    return locks.computeIfAbsent(name, n -> new ReentrantLock());
  }
}
