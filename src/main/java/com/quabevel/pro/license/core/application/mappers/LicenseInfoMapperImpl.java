package com.quabevel.pro.license.core.application.mappers;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

/**
 * Every mapping of LicenseInfoMapper is a default method, so there is nothing to generate.
 */
@Singleton
@Named
public class LicenseInfoMapperImpl implements LicenseInfoMapper {
}
