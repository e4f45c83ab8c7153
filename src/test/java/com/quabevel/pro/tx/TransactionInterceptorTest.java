/*
 * Checks that the Transactional interceptor joins nested annotated calls into one transaction, and
 * that events published inside it reach subscribers only after it commits. A transaction that
 * throws is rolled back and its events are dropped. Each test builds a fresh Guice injector over
 * its own in-memory H2 database. The JDBI repositories and the interceptor share one
 * TransactionScopedConnectionProvider, which is how Writer's insert lands in Service's
 * transaction. Listener stores each event text together with the row count it saw, which shows
 * whether delivery waited for the commit.
 */
package com.quabevel.pro.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.matcher.Matchers;

import jakarta.inject.Inject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcDataSource;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionInterceptorTest {

  public interface Notes {
    void add(String text);

    int count();
  }

  /**
   * Listed in JdbiRepositoryModule. Writer, Listener and the tests all inject it through the plain
   * Notes type.
   */
  public interface JdbiNotes extends Notes {
    @Override
    @SqlUpdate("INSERT INTO note (text) VALUES (:text)")
    void add(String text);

    @Override
    @SqlQuery("SELECT COUNT(*) FROM note")
    int count();
  }

  record Added(String text) implements Event {
  }

  public static class Writer {
    @Inject Notes notes;

    /**
     * Called from inside Service.add, so this insert joins the outer transaction and commits or
     * rolls back with it.
     */
    @Transactional
    public void add(String text) {
      notes.add(text);
    }
  }

  public static class Service {
    @Inject Writer writer;
    @Inject EventPublisher events;

    @Transactional
    public void add(String text, boolean fail) throws InterruptedException {
      writer.add(text);
      events.publish(new Added(text));
      // Room for a delivery that does not wait for the commit to happen and see no row.
      Thread.sleep(100);
      if (fail) {
        throw new IllegalStateException("failed after writing");
      }
    }
  }

  /** Records each event with the number of rows committed when it arrived. */
  public static class Listener {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    @Inject Notes notes;

    @Subscriber(type = SubscriptionType.UNICAST, name = "Listener#Added")
    private void onAdded(Added event) {
      // The count is read when the event arrives. "a:1" means the row was already committed and
      // visible; a delivery before the commit would give "a:0".
      received.add(event.text() + ":" + notes.count());
    }
  }

  private Injector injector;

  @BeforeEach
  void setUp() throws Exception {
    var dataSource = new JdbcDataSource();
    // A random name gives each test its own database. DB_CLOSE_DELAY=-1 keeps the database alive
    // after this first connection closes, so the table survives.
    dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
    try (var connection = dataSource.getConnection(); var statement = connection.createStatement()) {
      statement.execute("CREATE TABLE note (text VARCHAR(100))");
    }
    var transactions = new TransactionScopedConnectionProvider(dataSource::getConnection);
    injector = Guice.createInjector(new AsyncEventsModule(), new AbstractModule() {
      @Override
      protected void configure() {
        bind(Dbms.class).toInstance(Dbms.H2);
        bind(ObjectMapper.class).toInstance(new ObjectMapper());
        bind(ConnectionProvider.class).annotatedWith(TransactionScope.class).toInstance(transactions);
        // Wraps every bound method annotated Transactional. getProvider lets the
        // EventBatchController be looked up after the injector is built, since it can't be
        // resolved inside configure.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class),
            new TransactionInterceptor(transactions, getProvider(EventBatchController.class)));
        install(new JdbiModule(TransactionScope.class));
        install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiNotes.class)));
        // As a singleton, the instance the tests read from getInstance is the one that receives
        // events. Being eager, it exists before the first publish.
        bind(Listener.class).asEagerSingleton();
      }
    });
  }

  @Test
  void commitsAndDeliversEventsAfterTheCommit() throws Exception {
    injector.getInstance(Service.class).add("a", false);

    assertEquals("a:1", injector.getInstance(Listener.class).received.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void exceptionRollsBackTheJoinedWritesAndDropsTheEvents() throws Exception {
    var service = injector.getInstance(Service.class);

    assertThrows(IllegalStateException.class, () -> service.add("b", true));
    // A count of zero shows the insert made through Writer was undone by Service's exception.
    assertEquals(0, injector.getInstance(Notes.class).count());

    // Events of one type arrive in order, so a leaked "b" would come first.
    service.add("c", false);
    assertEquals("c:1", injector.getInstance(Listener.class).received.poll(5, TimeUnit.SECONDS));
  }
}
