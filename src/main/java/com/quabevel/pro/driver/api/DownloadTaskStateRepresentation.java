/*
 * Reports a provided driver's download as one of five states, with error text for a failure.
 */
package com.quabevel.pro.driver.api;

/** Where the download of a provided driver stands; error is set when it failed. */
public record DownloadTaskStateRepresentation(State state, String error) {

    public enum State {
        NOT_STARTED,
        IN_PROGRESS,
        DOWNLOADED,
        FAILED,
        CANCELLED
    }
}
