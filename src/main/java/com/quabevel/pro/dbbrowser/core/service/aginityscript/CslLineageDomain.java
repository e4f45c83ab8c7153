/*
 * Registers the "csl" lineage domain, and each open() call starts a fresh CslLineageSession that
 * shares the injected script service, project hub and ObjectMapper. CslSeed carries the optional
 * inputs for a lineage run and turns missing parts into empty collections.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.dbbrowser.api.QuabevelScriptApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.LineageRuntimeConfig;
import com.quabevel.pro.dbbrowser.api.representations.ResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.Position;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.List;

import javax.annotation.Nullable;

public class CslLineageDomain implements LineageDomain {

    private final DefaultQuabevelScriptApplicationService lineages;
    private final CatalogProjectHubApplicationService projectHub;
    private final ObjectMapper objectMapper;

    @Inject
    public CslLineageDomain(
            DefaultQuabevelScriptApplicationService lineages,
            CatalogProjectHubApplicationService projectHub,
            ObjectMapper objectMapper) {
        this.lineages = lineages;
        this.projectHub = projectHub;
        this.objectMapper = objectMapper;
    }

    @Override
    public String domain() {
        return "csl";
    }

    @Override
    public LineageDomain.Session open() {
        return new CslLineageSession(lineages, projectHub, objectMapper);
    }

    record CslSeed(
            @Nullable LineageRuntimeConfig runtimeConfig,
            @Nullable List<ResourceRepresentation> resources,
            @Nullable ScriptResourceRepresentation script,
            @Nullable SeedLocation location) {

        static final CslSeed NONE = new CslSeed(null, null, null, null);

        /**
         * An explicit resource list wins over the single script, and with neither the list is
         * empty, as it is for NONE.
         */
        List<ResourceRepresentation> resourceList() {
            if (resources != null) {
                return resources;
            }
            return script == null ? List.of() : List.of(script);
        }

        /**
         * A missing location, or missing positions or ranges, become empty lists, so NONE yields a
         * location with no positions and no ranges.
         */
        QuabevelScriptApplicationService.LineageLocation lineageLocation() {
            SeedLocation seedLocation = location == null ? new SeedLocation(null, null) : location;
            return new QuabevelScriptApplicationService.LineageLocation(
                    seedLocation.positions() == null ? List.of() : seedLocation.positions(),
                    seedLocation.ranges() == null ? List.of() : seedLocation.ranges());
        }
    }

    /**
     * Both lists may be null; CslSeed.lineageLocation replaces a null list with an empty one.
     */
    record SeedLocation(@Nullable List<Position> positions, @Nullable List<Coordinates> ranges) {}
}
