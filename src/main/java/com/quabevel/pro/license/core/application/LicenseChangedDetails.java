package com.quabevel.pro.license.core.application;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;

/** Activity details of a newly applied licence; the title says it all. */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "license_changed")
public class LicenseChangedDetails implements ActivityDetails {
}
