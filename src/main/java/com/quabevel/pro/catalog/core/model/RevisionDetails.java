package com.quabevel.pro.catalog.core.model;

import java.util.List;

import javax.annotation.Nullable;

/** Why a revision was stored and on whose behalf: the trigger, the user who started it and the co-editors. */
public record RevisionDetails(String trigger, @Nullable String initiatedById, @Nullable List<String> collaboratorIds) {
}
