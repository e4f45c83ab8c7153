package com.quabevel.pro.threading.api;

/** Carries a piece of the caller's thread context (such as the current user) over to a task. */
public interface ContextProvider {

  /** Called on the submitting thread; the returned task restores the context where it runs. */
  Runnable wrap(Runnable task);
}
