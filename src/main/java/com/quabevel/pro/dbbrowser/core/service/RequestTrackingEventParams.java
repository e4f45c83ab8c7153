/*
 * Carries the details a headless run attaches to its tracking event; QueryExecutionServiceImpl.run
 * reads only execType and contentType.
 */
package com.quabevel.pro.dbbrowser.core.service;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What a headless run reports with its tracking event: the client, the content type it asked for, whether the
 * result was cut, the kind of run and its tags.
 */
public record RequestTrackingEventParams(
        @Nullable String client,
        String contentType,
        boolean truncated,
        ExecType execType,
        List<String> tags) {

    /**
     * The kind of entry point used; run sends its name as execType.
     */
    public enum ExecType {
        SQL,
        SCRIPT,
        BLOCK
    }
}
