/*
 * Manages the current user's saved connection filters: creating, saving, deleting and listing
 * them, and choosing which one is applied. Every operation gets the user through
 * existingCurrentUserId and passes it to the repository, while the mapper converts between domain
 * filters and their representations in both directions. Applying goes through unapply first, which
 * clears the applied flag on the user's currently applied filter before another filter is marked
 * applied. Each public method is limited to the ADMIN and USER roles and runs in a transaction.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.pro.dbbrowser.api.DbConnectionFilterApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.ConnectionFilterRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.FilterEntryDescriptorRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter;
import com.quabevel.pro.dbbrowser.core.domain.model.ConnectionFilter.ConnectionFilterId;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionFilterMapper;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DbConnectionFilterApplicationServiceDefault implements DbConnectionFilterApplicationService {
    private final DbConnectionFilterRepository connectionFilterRepository;
    private final ConnectionFilterMapper mapper;
    private final UserClientService userService;

    @Inject
    public DbConnectionFilterApplicationServiceDefault(final DbConnectionFilterRepository connectionFilterRepository,
            final ConnectionFilterMapper mapper,
            final UserClientService userService) {
        this.connectionFilterRepository = connectionFilterRepository;
        this.mapper = mapper;
        this.userService = userService;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public void delete(@Nonnull final String id) {
        this.connectionFilterRepository.delete(ConnectionFilterId.create(id),
                this.userService.existingCurrentUserId());
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Nonnull
    @Transactional
    public List<ConnectionFilterRepresentation> allFilters() {
        // Maps each filter the repository lists for the current user into a new list, which is
        // empty when the repository returns none.
        return this.connectionFilterRepository.list(this.userService.existingCurrentUserId()).stream()
                .map(this.mapper::map).collect(Collectors.toList());
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public void apply(@Nonnull final String id) {
        internalApply(id);
    }

    /**
     * Shared by apply and saveAndApply. For example, with A applied, applying B saves A as not
     * applied and then saves B as applied; applying A again leaves A untouched in unapply and
     * saves it as applied once more.
     */
    private void internalApply(@Nonnull final String id) {
        final ConnectionFilterId connectionFilterId = ConnectionFilterId.create(id);
        // Runs before the lookup, so if the id is not found for this user the previous filter has
        // already been unapplied and nothing ends up applied.
        unapply(connectionFilterId);

        final ConnectionFilter connectionFilter =
                connectionFilterRepository.find(connectionFilterId, userService.existingCurrentUserId());

        if (connectionFilter != null) {
            connectionFilter.setApplied(true);
            connectionFilterRepository.save(connectionFilter);
        }
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Nonnull
    @Transactional
    public ConnectionFilterRepresentation createAndApply(@Nonnull final String name, @Nonnull final List<FilterEntryDescriptorRepresentation> filters) {
        // The repository hands out the id before the filter is added.
        final ConnectionFilterId connectionFilterId = this.connectionFilterRepository.nextId();
        final ConnectionFilter connectionFilter = new ConnectionFilter();
        connectionFilter.setId(connectionFilterId);
        connectionFilter.setName(name);
        connectionFilter.setUserId(this.userService.existingCurrentUserId());
        connectionFilter.setApplied(true);
        connectionFilter
                .setFilters(filters.stream().map(this.mapper::map).collect(Collectors.toList()));
        // Passing null keeps no filter, because an id never equals null, so any applied filter is
        // cleared before the new one is added already marked applied.
        unapply(null);
        this.connectionFilterRepository.add(connectionFilter);

        // requireNonNull turns a null mapping result into a NullPointerException instead of
        // returning null.
        return Objects.requireNonNull(this.mapper.map(connectionFilter));
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public void saveAndApply(@Nonnull final ConnectionFilterRepresentation model) {
        final String userId = this.userService.existingCurrentUserId();

        // The mapped filter is saved first, so internalApply can then find it by the model's id
        // and mark it applied whatever applied value the model carried.
        this.connectionFilterRepository.save(Objects.requireNonNull(this.mapper.map(model, userId)));

        internalApply(model.getId());
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public void removeConnectionFromFilters(@Nonnull final String id) {
        final List<ConnectionFilter> filters =
                this.connectionFilterRepository.list(this.userService.existingCurrentUserId());

        for (final ConnectionFilter filter : filters) {
            // An entry is dropped when its title equals the given id; the id is compared to the
            // title only, and removeIf needs getFilters to return a mutable list.
            filter.getFilters().removeIf(f -> id.equals(f.getTitle()));

            // A filter left with no entries is deleted rather than kept empty; every other filter
            // is saved, even when nothing was removed from it.
            if (filter.getFilters().isEmpty()) {
                this.connectionFilterRepository.delete(filter.getId(),
                        this.userService.existingCurrentUserId());
            } else {
                this.connectionFilterRepository.save(filter);
            }
        }
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Nullable
    @Transactional
    public String applied() {
        final String userId = this.userService.existingCurrentUserId();

        final ConnectionFilter applied = this.connectionFilterRepository.findApplied(userId);

        // Null means the current user has no applied filter.
        if (applied == null) {
            return null;
        }

        return applied.getId().getId();
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public void reset() {
        // Null matches no id, so whichever filter is applied is cleared, leaving none applied.
        unapply(null);
    }

    /**
     * Clears the applied flag of the current user's applied filter unless that filter has the
     * given id; with a null id the flag is always cleared.
     */
    private void unapply(@Nullable ConnectionFilterId id) {
        final ConnectionFilter appliedFilter =
                this.connectionFilterRepository.findApplied(this.userService.existingCurrentUserId());

        if (appliedFilter != null) {
            // equals is called on the applied filter's own id, so a null argument does not throw
            // here.
            if (!appliedFilter.getId().equals(id)) {
                appliedFilter.setApplied(false);
                this.connectionFilterRepository.save(appliedFilter);
            }
        }
    }
}
