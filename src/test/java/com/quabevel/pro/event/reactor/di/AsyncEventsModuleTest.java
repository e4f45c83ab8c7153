/*
 * Checks that installing AsyncEventsModule is enough for an object built by Guice to receive
 * events through its private @Subscriber method. The blocking queue with a five-second poll lets
 * the test wait for delivery, whichever thread performs it.
 */
package com.quabevel.pro.event.reactor.di;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.google.inject.Guice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AsyncEventsModuleTest {

  record Pinged(String value) implements Event {
  }

  static class Handler {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Subscriber(type = SubscriptionType.BROADCAST, name = "Handler#Pinged")
    private void onPinged(Pinged event) {
      received.add(event.value());
    }
  }

  @Test
  void deliversToSubscriberMethodOfGuiceBuiltObject() throws InterruptedException {
    // asEagerSingleton makes Guice build Handler when the injector is created, before the publish,
    // and getInstance later returns that same object with its queue.
    var injector = Guice.createInjector(new AsyncEventsModule(), b -> b.bind(Handler.class).asEagerSingleton());

    injector.getInstance(EventPublisher.class).publish(new Pinged("hello"));

    assertEquals("hello", injector.getInstance(Handler.class).received.poll(5, TimeUnit.SECONDS));
  }
}
