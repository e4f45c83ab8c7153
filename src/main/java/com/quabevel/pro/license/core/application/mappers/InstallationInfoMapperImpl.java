/*
 * Implements InstallationInfoMapper: a null record maps to null, otherwise a fresh representation
 * receives the installation id and the creation instant as they are.
 */
package com.quabevel.pro.license.core.application.mappers;

import com.quabevel.pro.license.api.representations.InstallationInfoRepresentation;
import com.quabevel.pro.license.core.domain.model.InstallationInfo;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class InstallationInfoMapperImpl implements InstallationInfoMapper {

    @Override
    public InstallationInfoRepresentation toDto(InstallationInfo installationInfo) {
        if ( installationInfo == null ) {
            return null;
        }

        // A new representation per call, so changing one returned object never touches what
        // another caller got.
        InstallationInfoRepresentation installationInfoRepresentation = new InstallationInfoRepresentation();

        installationInfoRepresentation.setInstallationId( installationInfo.getInstallationId() );
        installationInfoRepresentation.setCreatedAt( installationInfo.getCreatedAt() );

        return installationInfoRepresentation;
    }
}
