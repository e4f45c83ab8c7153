package com.quabevel.amppersonal.rest.resources;

import jakarta.ws.rs.Path;

/** Registered by AbstractApp; no code of this program defines an endpoint of it yet. */
@Path("/catalog")
public class CatalogExportImportResource {
}
