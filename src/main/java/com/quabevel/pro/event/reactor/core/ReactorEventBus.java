package com.quabevel.pro.event.reactor.core;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.event.api.EventBatchController;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.event.api.LocalNotification;
import com.quabevel.pro.event.api.Notification;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.event.api.internal.AnyEvent;
import com.quabevel.pro.event.api.internal.EventSubscriber;
import com.quabevel.pro.event.api.internal.EventSynchronizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process event bus delivering events to subscribers keyed by event class name
 * and by the names of sealed interfaces the event class implements.
 */
public class ReactorEventBus implements EventSubscriber, EventPublisher, EventBatchController, EventSynchronizer {
    private static final Logger log = LoggerFactory.getLogger(ReactorEventBus.class);

    /** Keyed by event class name or sealed interface name. */
    private final Map<String, CopyOnWriteArrayList<Consumer<AnyEvent>>> subscribers = new ConcurrentHashMap<>();
    /**
     * Queues and drain flags are created per key on first async delivery and are never removed.
     */
    private final Map<String, Queue<AnyEvent>> queues = new ConcurrentHashMap<>();
    private final Map<String, AtomicBoolean> drainings = new ConcurrentHashMap<>();
    private final boolean async;
    /**
     * Per-thread batches. Null means the thread is not batching, and publish goes straight to
     * delivery.
     */
    private final ThreadLocal<List<Notification>> notificationBatch = new ThreadLocal<>();
    private final ThreadLocal<List<Event>> eventBatch = new ThreadLocal<>();

    /**
     * Creates a ReactorEventBus.
     *
     * @param async true to deliver in FIFO order per key on at most one virtual drainer
     *              thread per key at a time; false to deliver synchronously on the
     *              publisher's thread
     */
    public ReactorEventBus(final boolean async) {
        this.async = async;
    }

    @Override
    public void publish(@Nonnull final Event event) {
        publishEventBatchAware(event);
    }

    @Override
    public void publish(@Nonnull final Notification event) {
        publishNotificationBatchAware(event);
    }

    @Override
    public void publish(@Nonnull final LocalNotification event) {
        // Local notifications skip both batches and are always dispatched at once.
        publishInternal(event);
    }

    /**
     * Safe to call while a batch is open. Existing lists are kept, so already batched items are
     * not lost.
     */
    @Override
    public void startBatch() {
        if (eventBatch.get() == null) {
            eventBatch.set(new ArrayList<>());
        }
        if (notificationBatch.get() == null) {
            notificationBatch.set(new ArrayList<>());
        }
    }

    @Override
    public void flushNotificationBatch() {
        final List<Notification> notifications = notificationBatch.get();
        if (notifications == null) return;
        // The batch is cleared before dispatch, so anything a subscriber publishes during the
        // flush is delivered directly instead of being appended to the list being iterated.
        cleanNotificationBatch();
        notifications.forEach(this::publishInternal);
    }

    @Override
    public void flushEventBatch() {
        final List<Event> events = eventBatch.get();
        if (events == null) return;
        cleanEventBatch();
        events.forEach(this::publishInternal);
    }

    @Override
    public void cleanNotificationBatch() {
        notificationBatch.remove();
    }

    @Override
    public void cleanEventBatch() {
        eventBatch.remove();
    }

    @Override
    public <E extends AnyEvent> void subscribe(@Nonnull final Class<E> eventClass, @Nonnull final SubscriptionType type,
                                               @Nonnull final String subscriptionName, @Nonnull final Consumer<E> subscriber) {
        // Only the class name is the key; type and subscriptionName are not stored. Subscribing
        // the same consumer twice delivers each event to it twice.
        subscribers.computeIfAbsent(eventClass.getName(), k -> new CopyOnWriteArrayList<>())
                .add((Consumer<AnyEvent>) subscriber);
    }

    private void publishNotificationBatchAware(@Nonnull final Notification event) {
        final var batch = notificationBatch.get();
        if (batch != null) {
            batch.add(event);
            return;
        }

        publishInternal(event);
    }

    private void publishEventBatchAware(@Nonnull final Event event) {
        final var batch = eventBatch.get();
        if (batch != null) {
            batch.add(event);
            return;
        }

        publishInternal(event);
    }

    private void publishInternal(@Nonnull final AnyEvent event) {
        dispatchToKey(event.getClass().getName(), event);
        // The event is also dispatched under each sealed interface its class directly
        // implements, each with its own key.
        for (final Class<?> iface : event.getClass().getInterfaces()) {
            // Only interfaces declared directly on the event class are checked. Interfaces
            // inherited through a superclass or a parent interface get no dispatch.
            if (iface.isSealed()) {
                dispatchToKey(iface.getName(), event);
            }
        }
    }

    private void dispatchToKey(final String key, final AnyEvent event) {
        final var consumers = subscribers.get(key);
        // With no subscribers for the key, the event is dropped, not queued for later subscribers.
        if (consumers == null || consumers.isEmpty()) return;

        if (!async) {
            // Synchronous delivery with no failure isolation: a throwing subscriber propagates
            // to the publisher.
            consumers.forEach(c -> c.accept(event));
            return;
        }

        deliverAsync(key, event, consumers);
    }

    private void deliverAsync(final String key, final AnyEvent event, final CopyOnWriteArrayList<Consumer<AnyEvent>> consumers) {
        final var queue = queues.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
        final var draining = drainings.computeIfAbsent(key, k -> new AtomicBoolean());
        queue.add(event);
        if (draining.compareAndSet(false, true)) {
            // The flag ensures at most one virtual drainer per key at a time.
            Thread.ofVirtual().start(() -> drain(queue, draining, consumers));
        }
        // else: the running drainer picks up the new event from the queue.
    }

    /**
     * Consumers is the list captured when this drainer started. Because it is copy-on-write, later
     * subscriptions to the key are still seen.
     */
    private void drain(final Queue<AnyEvent> queue, final AtomicBoolean draining, final CopyOnWriteArrayList<Consumer<AnyEvent>> consumers) {
        do {
            try {
                // Deliver until the queue is empty.
                AnyEvent current;
                while ((current = queue.poll()) != null) {
                    deliver(current, consumers);
                }
            } finally {
                // Unconditional release, even if a subscriber Error escapes deliver() — without
                // this the draining flag stays true and no later event of this key is processed.
                draining.set(false);
            }
        } while (!queue.isEmpty() && draining.compareAndSet(false, true));
        // Events added after the flag was released are drained by re-claiming it above.
    }

    private void deliver(final AnyEvent event, final CopyOnWriteArrayList<Consumer<AnyEvent>> consumers) {
        for (final var consumer : consumers) {
            try {
                consumer.accept(event);
            } catch (final Exception e) {
                // A throwing subscriber must not stop delivery to the remaining subscribers.
                log.error("Event subscriber failed, continuing delivery: event={}", event.getClass().getName(), e);
            } finally {
                // Clear any interrupt that accept() left set on the drainer thread.
                Thread.interrupted();
            }
        }
    }
}
