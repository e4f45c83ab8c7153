/*
 * Answers which assistant filter the current user has applied. It reads the filter from the
 * repository inside a transaction and maps it to its API representation.
 */
package com.quabevel.core.assistantai.core.filter;

import com.quabevel.core.assistantai.api.filter.AssistantAiFilterClientService;
import com.quabevel.core.assistantai.api.filter.AssistantAiFilterRepresentation;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Optional;

public class AssistantAiFilterClientServiceImpl implements AssistantAiFilterClientService {

    private final AssistantAiFilterRepository repository;
    private final AssistantAiFilterMapper mapper;
    private final UserClientService userClientService;

    @Inject
    public AssistantAiFilterClientServiceImpl(AssistantAiFilterRepository repository, AssistantAiFilterMapper mapper,
                                              UserClientService userClientService) {
        this.repository = repository;
        this.mapper = mapper;
        this.userClientService = userClientService;
    }

    @Override
    @Transactional
    public Optional<AssistantAiFilterRepresentation> appliedFilter() {
        // Looks the filter up by the current user's id. A null from the repository (nothing
        // applied) becomes an empty Optional instead of reaching the mapper.
        return Optional.ofNullable(repository.findApplied(userClientService.existingCurrentUserId())).map(mapper::map);
    }
}
