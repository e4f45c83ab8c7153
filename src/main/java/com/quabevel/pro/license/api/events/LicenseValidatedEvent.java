package com.quabevel.pro.license.api.events;

import com.quabevel.pro.event.api.Event;

/**
 * Published each time the installation's licence validation result is replaced; read the new result from
 * LicenseApplicationService.
 */
public class LicenseValidatedEvent implements Event {
}
