package com.quabevel.pro.license.api;

import java.time.Instant;

/**
 * Window of consumption reporting.
 *
 * @param start beginning of the window
 * @param end end of the window
 */
public record UsageCountWindow(Instant start, Instant end) { }
