/*
 * Offers one lookup: the current user's applied assistant filter, or an empty Optional.
 */
package com.quabevel.core.assistantai.api.filter;

import java.util.Optional;

/** The assistant filter the current user has applied, if any. */
public interface AssistantAiFilterClientService {

    Optional<AssistantAiFilterRepresentation> appliedFilter();
}
