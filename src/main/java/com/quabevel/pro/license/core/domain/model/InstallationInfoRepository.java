/*
 * Reads the installation record; the Jdbi implementation creates it on first read.
 */
package com.quabevel.pro.license.core.domain.model;

import java.util.Optional;

public interface InstallationInfoRepository {

    Optional<InstallationInfo> getInstallationInfo();
}
