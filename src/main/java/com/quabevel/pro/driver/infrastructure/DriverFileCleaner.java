/*
 * Subscribes to DeleteDriverFileEvent and deletes from the file service each stored file the event
 * names.
 */
package com.quabevel.pro.driver.infrastructure;

import com.quabevel.pro.driver.core.service.DeleteDriverFileEvent;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.fs.api.FileService;

import jakarta.inject.Inject;

/** Deletes the stored files of driver files that were dropped. */
public class DriverFileCleaner {

    private final FileService fileService;

    @Inject
    public DriverFileCleaner(FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * Private, so it is reached only through the event subscription and never by direct calls.
     */
    @Subscriber(type = SubscriptionType.UNICAST, name = "DriverFileCleaner#DeleteDriverFile")
    private void onDeleteDriverFile(DeleteDriverFileEvent event) {
        // Files are deleted in the event's order, and a delete that throws stops the rest.
        event.getFileIds().forEach(fileService::deleteFile);
    }
}
