/*
 * Port for reading, saving and removing the stored licence.
 */
package com.quabevel.pro.license.core.domain.model;

import java.util.Optional;

public interface LicenseRepository {

    Optional<License> getLicense();

    void removeLicense();

    void saveLicense(License license);
}
