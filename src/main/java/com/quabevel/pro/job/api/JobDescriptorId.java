/*
 * Value wrapper for a job descriptor's id, compared by its string.
 */
package com.quabevel.pro.job.api;

public record JobDescriptorId(String id) {
}
