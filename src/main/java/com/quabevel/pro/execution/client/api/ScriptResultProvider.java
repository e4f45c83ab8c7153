/*
 * Contract for running a script against a platform instance with given processing and connection
 * settings. Each method takes an opaque context of any type `T`. One method streams output to a
 * consumer, one returns metadata only, and two read a single value or rows of the requested
 * classes. Another aborts a script by its context. `executeV2` hands back an
 * `ExecutionInputStream`, whose reads block on the execution metadata once EOF is reached.
 */
package com.quabevel.pro.execution.client.api;

import com.quabevel.pro.execution.common.api.representations.ExecutionMetadata;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public interface ScriptResultProvider {
    <T> ExecutionMetadata execute(T context, CommonPlatformInstance platformInstance, ScriptRepresentation scriptRepresentation,
                                  ProcessingSettings processingSettings, ConnectionSettings connectionSettings, Consumer<InputStream> streamConsumer);

    <T> ExecutionMetadata run(T context, CommonPlatformInstance platformInstance, ScriptRepresentation scriptRepresentation,
                              ProcessingSettings processingSettings, ConnectionSettings connectionSettings);

    /**
     * Unlike the other methods, this one takes no context, platform instance or script; its inputs
     * are a job id, an optional tag, a duration given both as milliseconds and as a `Duration`,
     * and an output type.
     */
    ExecutionMetadata emptyResult(String jobId, @Nullable String tag, long durationMs, Duration duration, OutputType outputType, Consumer<InputStream> streamConsumer);

    <T, V> Optional<V> getSingleValue(T context, CommonPlatformInstance platformInstance, ScriptRepresentation scriptRepresentation,
                                      ProcessingSettings processingSettings, ConnectionSettings connectionSettings, Class<V> valueType);

    <T> List<List<Object>> getSingleResultRows(T context, CommonPlatformInstance platformInstance, ScriptRepresentation scriptRepresentation,
                                               ProcessingSettings processingSettings, ConnectionSettings connectionSettings, List<Class> values);

    <T> void abortScript(T context, @Nullable Integer networkTimeoutSec);

    <T> ExecutionInputStream executeV2(T context, CommonPlatformInstance platformInstance, ScriptRepresentation scriptRepresentation,
                                       ProcessingSettings processingSettings, ConnectionSettings connectionSettings);
}
