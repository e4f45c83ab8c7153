/*
 * Removes a connection id from the current user's saved filters by loading each filter, dropping
 * the id from its list and saving only the filters that changed.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.filter;

import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreFilterRepository;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

/**
 * Keeps the user's connection filters in step with the connections.
 */
public class ObjectStoreFilterService {

    private final ObjectStoreFilterRepository repository;
    private final UserClientService userClientService;

    @Inject
    public ObjectStoreFilterService(ObjectStoreFilterRepository repository, UserClientService userClientService) {
        this.repository = repository;
        this.userClientService = userClientService;
    }

    /** A removed connection leaves every filter of the user that shows it. */
    @Transactional
    public void removeConnectionFromFilters(String connectionId) {
        for (ObjectStoreFilter filter : repository.list(userClientService.existingCurrentUserId())) {
            // List.remove returns true only when the id was present, so untouched filters are not
            // written again; a filter [a, b] with b removed becomes [a] and is saved.
            if (filter.getFilters().remove(connectionId)) {
                repository.save(filter);
            }
        }
    }
}
