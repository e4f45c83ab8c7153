/*
 * Mutable project hub row that Jdbi maps; the Json annotations on the constructor argument and on
 * the getter store versionInfo as JSON.
 */
package com.quabevel.pro.catalog.core.model.projecthub;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.jdbi.v3.json.Json;

/**
 * A project in the project hub. Its id is that of its PUBLISHED_PROJECT folder, and versionInfo
 * holds each published version by name.
 */
@Getter
@Setter
public class PublishedProject {
    private String id;
    private String name;
    private String packageName;
    private String description;
    private String latestVersion;
    private Map<String, PublishedProjectVersion> versionInfo;

    public PublishedProject(String id, String name, String packageName, @Nullable String description,
                            String latestVersion, @Nullable @Json Map<String, PublishedProjectVersion> versionInfo) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.description = description;
        this.latestVersion = latestVersion;
        // Copying into a LinkedHashMap turns a null column into an empty map, keeps the entry
        // order, and keeps later edits from reaching the caller's map.
        this.versionInfo = versionInfo == null ? new LinkedHashMap<>() : new LinkedHashMap<>(versionInfo);
    }

    @Json
    public Map<String, PublishedProjectVersion> getVersionInfo() {
        // Returns the held map itself, so changes to it change this project.
        return versionInfo;
    }
}
