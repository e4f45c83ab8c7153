package com.quabevel.pro.driver.api;

import java.util.Collection;

/**
 * Driver lookup for other modules. It returns representations, not entities.
 */
public interface DriverClientService {

    /**
     * Get all available drivers by the given platform.
     *
     * @param platform platform id
     */
    Collection<DriverRepresentation> getAllByPlatform(String platform);
}
