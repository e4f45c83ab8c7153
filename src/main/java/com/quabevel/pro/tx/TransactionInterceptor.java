/*
 * Coordinates a TransactionScopedConnectionProvider and an EventBatchController. The outermost
 * call begins a transaction, opens a batch, runs the method and commits, and only after that
 * flushes events and notifications. A thread that already holds a transaction connection simply
 * proceeds.
 */
package com.quabevel.pro.tx;

import com.quabevel.pro.event.api.EventBatchController;

import jakarta.inject.Provider;

import java.sql.Connection;
import java.sql.SQLException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.jdbi.v3.core.transaction.TransactionException;

/**
 * Runs a {@link Transactional} method in a transaction on the connection of the
 * {@link TransactionScopedConnectionProvider}; nested calls join the outer transaction. Any
 * exception rolls it back. Events and notifications published meanwhile are held back and
 * delivered only after the commit, or dropped on rollback.
 */
public class TransactionInterceptor implements MethodInterceptor {

  private final TransactionScopedConnectionProvider connections;
  private final Provider<EventBatchController> batches;

  public TransactionInterceptor(
      TransactionScopedConnectionProvider connections, Provider<EventBatchController> batches) {
    this.connections = connections;
    this.batches = batches;
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    // Nested call: the outer invocation owns the commit, the rollback and the batch.
    if (connections.isInTransaction()) {
      return invocation.proceed();
    }
    var events = batches.get();
    Connection connection;
    try {
      // When begin fails, no connection is registered and no batch has started, so there is
      // nothing to undo.
      connection = connections.begin();
    } catch (SQLException e) {
      throw new TransactionException("Could not begin a transaction", e);
    }
    events.startBatch();
    Object result;
    try {
      result = invocation.proceed();
      // The commit sits inside the try, so a failed commit is handled like a failed method:
      // batches discarded and a rollback tried.
      commit(connection);
    } catch (Throwable t) {
      events.cleanEventBatch();
      events.cleanNotificationBatch();
      try {
        connection.rollback();
      } catch (SQLException e) {
        // The original failure is the one rethrown, with the rollback error attached as
        // suppressed.
        t.addSuppressed(e);
      }
      throw t;
    } finally {
      // Runs on both paths and clears the thread's connection before the batches are flushed.
      // Whatever flushing triggers therefore finds no open transaction on this thread.
      connections.end(connection);
    }
    // Reached only after a successful commit.
    events.flushEventBatch();
    events.flushNotificationBatch();
    return result;
  }

  private static void commit(Connection connection) {
    try {
      connection.commit();
    } catch (SQLException e) {
      throw new TransactionException("Could not commit a transaction", e);
    }
  }
}
