/*
 * Immutable event naming the file ids of driver files that no driver uses.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.event.api.Event;

import java.util.List;

import lombok.Value;

/** Stored driver files that no driver uses any more. */
@Value
public class DeleteDriverFileEvent implements Event {
    List<String> fileIds;
}
