package com.quabevel.pro.catalog.api.representations;

import java.util.List;

/** Who caused a revision, by name. */
public record RevisionDetailsRepresentation(String trigger, String initiatedBy, List<String> collaborators) {
}
