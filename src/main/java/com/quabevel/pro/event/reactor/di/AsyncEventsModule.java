/*
 * Wires the event bus into Guice and turns @Subscriber methods into subscriptions. configure
 * creates one ReactorEventBus, binds that instance to all four event interfaces and installs
 * SubscriberRegistration as a type listener. When Guice first meets a type, hear collects the
 * type's annotated methods once. After each instance of the type is injected, the registered
 * InjectionListener subscribes every collected method on that instance. The Consumer it subscribes
 * calls the method reflectively and rethrows the handler's failures unchecked.
 */
package com.quabevel.pro.event.reactor.di;

import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.internal.AnyEvent;
import com.quabevel.pro.event.api.internal.EventSubscriber;
import com.quabevel.pro.event.api.internal.EventSynchronizer;
import com.quabevel.pro.event.reactor.core.ReactorEventBus;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * One asynchronous ReactorEventBus behind all event interfaces. Every object Guice builds has its
 * {@link Subscriber} methods subscribed, keyed by the type of their single parameter.
 */
public class AsyncEventsModule extends AbstractModule {

    @Override
    protected void configure() {
        // A single instance stands behind all four bindings, so publishing, subscribing, batching
        // and synchronizing all meet in the same bus.
        final var bus = new ReactorEventBus(true);
        bind(EventPublisher.class).toInstance(bus);
        bind(EventSubscriber.class).toInstance(bus);
        bind(EventBatchController.class).toInstance(bus);
        bind(EventSynchronizer.class).toInstance(bus);
        // Matchers.any() means every type Guice injects is scanned for handlers, whatever its
        // package.
        bindListener(Matchers.any(), new SubscriberRegistration(bus));
    }

    private static class SubscriberRegistration implements TypeListener {

        private final EventSubscriber subscriber;

        SubscriberRegistration(final EventSubscriber subscriber) {
            this.subscriber = subscriber;
        }

        @Override
        public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
            final List<Method> methods = new ArrayList<>();
            // getDeclaredMethods returns only one class's own methods, private ones included, so
            // the loop climbs through the superclasses and stops before Object.
            for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Subscriber.class)) {
                        methods.add(method);
                    }
                }
            }
            // Types without handlers register no listener, so their instances skip the
            // subscription step entirely.
            if (!methods.isEmpty()) {
                // This runs once per constructed instance, so two instances of an unscoped class
                // each subscribe their own handlers.
                encounter.register((InjectionListener<I>) instance -> methods.forEach(m -> subscribe(instance, m)));
            }
        }

        private void subscribe(final Object instance, final Method method) {
            final var annotation = method.getAnnotation(Subscriber.class);
            // The first parameter must exist and be an AnyEvent. Otherwise this throws
            // ArrayIndexOutOfBoundsException or ClassCastException while the instance is being
            // injected.
            final var eventClass = method.getParameterTypes()[0].asSubclass(AnyEvent.class);
            // Handlers are usually private.
            method.setAccessible(true);
            subscriber.subscribe(eventClass, annotation.type(), annotation.name(), event -> invoke(instance, method, event));
        }

        private static void invoke(final Object instance, final Method method, final AnyEvent event) {
            try {
                method.invoke(instance, event);
            } catch (final InvocationTargetException e) {
                // The handler's own RuntimeException or Error is rethrown as it is, so the bus
                // sees it rather than the reflection wrapper. A checked cause cannot leave a
                // Consumer, so it is wrapped in IllegalStateException.
                if (e.getCause() instanceof RuntimeException re) {
                    throw re;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(e.getCause());
            } catch (final IllegalAccessException e) {
                // IllegalAccessException is wrapped the same way, so nothing checked escapes the
                // Consumer.
                throw new IllegalStateException(e);
            }
        }
    }
}
