package com.quabevel.pro.dbbrowser.api.representations;

/** The connection lineage is built for: it decides the platform that :run_condition sees. */
public record LineageRuntimeConfig(String connectionId) {
}
