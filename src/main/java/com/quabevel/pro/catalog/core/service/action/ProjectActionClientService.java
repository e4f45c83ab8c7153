/*
 * Turns a project action's TOML content into metadata. Trigger names are converted to TriggerType
 * values through Validations.checkEnum, and job names are the keys of the jobs table. Content that
 * fails to parse raises a ValidationException carrying the first parse error's message. A missing
 * triggers array or jobs table is not an error and gives an empty list.
 */
package com.quabevel.pro.catalog.core.service.action;

import com.quabevel.pro.action.common.api.TriggerType;
import com.quabevel.pro.catalog.api.representations.ProjectActionMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.validation.Validations;
import com.quabevel.pro.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

/**
 * Reads what a project action declares. Its content is TOML: {@code triggers}, a list of trigger
 * names, and a {@code [jobs.name]} table per job.
 */
public class ProjectActionClientService {

    /**
     * includedJobs, when given, keeps only those jobs. The action's assets are the jobs' tables, so
     * without withAssets no jobs are listed.
     */
    public ProjectActionMetadataRepresentation toMetadata(ProjectActionRepresentation action, boolean withAssets,
                                                          @Nullable List<String> includedJobs) {
        // Null content is parsed as an empty document, so it yields no triggers and no jobs
        // instead of failing.
        TomlParseResult toml = Toml.parse(action.getContent() == null ? "" : action.getContent());
        if (toml.hasErrors()) {
            throw new ValidationException("Action '%s' is not valid TOML: %s"
                    .formatted(action.getName(), toml.errors().get(0).getMessage()));
        }
        List<TriggerType> triggers = new ArrayList<>();
        // A triggers key holding something other than an array is treated like a missing one. The
        // null check in the loop condition then ends the loop at once.
        TomlArray names = toml.isArray("triggers") ? toml.getArray("triggers") : null;
        for (int i = 0; names != null && i < names.size(); i++) {
            triggers.add(Validations.checkEnum(names.getString(i), TriggerType.class));
        }
        List<String> jobs = new ArrayList<>();
        // Only the direct keys of the jobs table are taken, so tables [jobs.build] and [jobs.test]
        // give the names build and test.
        TomlTable table = toml.isTable("jobs") ? toml.getTable("jobs") : null;
        // With includedJobs null, every job is kept. An empty list keeps none. Names in
        // includedJobs that are not in the table are ignored.
        if (withAssets && table != null) {
            table.keySet().stream()
                    .filter(job -> includedJobs == null || includedJobs.contains(job))
                    .forEach(jobs::add);
        }
        return new ProjectActionMetadataRepresentation(action.getId(), action.getName(), triggers, jobs);
    }
}
