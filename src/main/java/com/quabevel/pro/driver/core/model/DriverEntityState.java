package com.quabevel.pro.driver.core.model;

import java.util.Optional;
import java.util.Set;

/** What a loaded driver depends on; a cached driver is stale once this changes. */
public record DriverEntityState(String name,
                                String description,
                                String className,
                                String filesMode,
                                Optional<String> providedDriverId,
                                Set<String> customDriverFileIds) {
}
