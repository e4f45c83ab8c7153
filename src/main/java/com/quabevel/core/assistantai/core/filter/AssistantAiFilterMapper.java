/*
 * Declares the conversion both ways between the stored filter and its API representation;
 * AssistantAiFilterMapperImpl implements it.
 */
package com.quabevel.core.assistantai.core.filter;

import com.quabevel.core.assistantai.api.filter.AssistantAiFilterRepresentation;

import org.mapstruct.Mapper;

@Mapper
public interface AssistantAiFilterMapper {

    AssistantAiFilter map(AssistantAiFilterRepresentation filter);

    AssistantAiFilterRepresentation map(AssistantAiFilter filter);
}
