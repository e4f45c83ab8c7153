package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

/**
 * Contributes suggestion candidates for a suggestion request.
 */
public interface EmptyStateSuggestionContribution {
  /** Whether this contribution applies to the request at all. */
  boolean canHandle(SuggestionRequest request);

  /** Generate the contribution's candidates for this request and context. */
  List<Suggestion> suggest(SuggestionRequest request, SuggestionContext context);
}
