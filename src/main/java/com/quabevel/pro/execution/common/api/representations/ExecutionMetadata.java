package com.quabevel.pro.execution.common.api.representations;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * What is known about a finished execution once its stream has ended.
 */
public record ExecutionMetadata(String jobId, @Nullable String tag, Duration duration, OutputType outputType) {
}
