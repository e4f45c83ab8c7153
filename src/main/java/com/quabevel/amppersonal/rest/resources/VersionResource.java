/*
 * GET /version returns, as JSON, the ApplicationInfo that ApplicationInfoService reports.
 */
package com.quabevel.amppersonal.rest.resources;

import com.quabevel.pro.common.appinfo.api.ApplicationInfo;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.google.inject.Inject;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/** Tells which product answers; the licence filter lets it through. */
@Path("/version")
@Produces(MediaType.APPLICATION_JSON)
public class VersionResource {
    private final ApplicationInfoService applicationInfoService;

    @Inject
    public VersionResource(final ApplicationInfoService applicationInfoService) {
        this.applicationInfoService = applicationInfoService;
    }

    @GET
    public ApplicationInfo getVersion() {
        // Nothing is cached here; each request asks the service again.
        return applicationInfoService.getInfo();
    }
}
