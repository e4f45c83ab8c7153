// Stand-in: the analytics sink that receives tracking events can't be had, so this
// TrackingService writes each event to the application log instead of sending it.
package com.quabevel.pro.tracking.core;

import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.api.TrackingService;

import jakarta.inject.Inject;

import java.util.Map;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

/**
 * Reports events by logging them at info level on the configured executor, so the calling thread
 * only queues the work.
 */
@Slf4j
public class LoggingTrackingService implements TrackingService {

    /**
     * Holds the executor that every event is handed to.
     */
    private final TrackingConfig config;

    @Inject
    public LoggingTrackingService(TrackingConfig config) {
        this.config = config;
    }

    @Override
    public void sendEvent(String eventName, @Nullable String userId, @Nullable Map<String, ?> properties) {
        // A null properties map is logged as an empty map.
        config.executorService().execute(
                () -> log.info("Tracking event {} by {}: {}", eventName, userId, properties == null ? Map.of() : properties));
    }
}
