/*
 * Declares the operations callers use for the installation's license. These cover reading
 * installation and license information, the license key and optional id, requesting, restoring,
 * activating and validating a license, managing devices and owner data, and opening payment or
 * subscription sessions. Requests go in as command types or plain strings and flags, and results
 * come back as representation types.
 */
package com.quabevel.pro.license.api;

import com.quabevel.pro.license.api.commands.LicenseOwnerPersonalDataUpdateCommand;
import com.quabevel.pro.license.api.commands.RequestLicenseCommand;
import com.quabevel.pro.license.api.commands.RestoreLicenseCommand;
import com.quabevel.pro.license.api.representations.InstallationInfoRepresentation;
import com.quabevel.pro.license.api.representations.LicenseActivationResultRepresentation;
import com.quabevel.pro.license.api.representations.LicenseDeviceRepresentation;
import com.quabevel.pro.license.api.representations.LicenseDevicesRequestResultRepresentation;
import com.quabevel.pro.license.api.representations.LicenseInfoRepresentation;
import com.quabevel.pro.license.api.representations.LicenseOwnerValidationResultRepresentation;
import com.quabevel.pro.license.api.representations.PaymentCheckoutSessionRepresentation;
import com.quabevel.pro.license.api.representations.RequestLicenseResultRepresentation;
import com.quabevel.pro.license.api.representations.RestoreLicenseRepresentation;
import com.quabevel.pro.license.api.representations.SubscriptionManagementSessionRepresentation;
import com.quabevel.pro.license.api.representations.SubscriptionRenewSessionRepresentation;

import java.util.List;
import java.util.Optional;

public interface LicenseApplicationService {

  InstallationInfoRepresentation installationInfo();

  PaymentCheckoutSessionRepresentation createCheckoutPaymentSession();

  LicenseInfoRepresentation licenseInfo();

  String licenseKey();

  /**
   * Absence is an empty Optional, while licenseKey returns a plain String.
   */
  Optional<String> licenseId();

  boolean isUsageRestricted();

  RequestLicenseResultRepresentation requestLicense(RequestLicenseCommand licenseRequest);

  RestoreLicenseRepresentation restoreLicense(RestoreLicenseCommand licenseRequest);

  LicenseActivationResultRepresentation activateLicense(String email, String licenseKey,
      boolean isNewDevice);

  /**
   * Takes the same email, key and new-device flag as activateLicense, plus the acting user id and
   * a flag for setting the validation result.
   */
  LicenseActivationResultRepresentation activateLicenseByUser(String userId, String email,
      String licenseKey, boolean isNewDevice, boolean setValidationResult);

  LicenseOwnerValidationResultRepresentation validateLicenseOwner(String email, String licenseKey);

  String licenseServerUrl();

  /**
   * Devices are looked up by license key, and removeDevicesByLicense takes back the same device
   * representation type.
   */
  LicenseDevicesRequestResultRepresentation getUserDevicesByLicense(String licenseKey);

  void removeDevicesByLicense(List<LicenseDeviceRepresentation> devices);

  void updateLicenseOwnerPersonalData(LicenseOwnerPersonalDataUpdateCommand licenseOwner);

  SubscriptionManagementSessionRepresentation openSubscriptionManagementSession();

  SubscriptionRenewSessionRepresentation openSubscriptionRenewSession();

  void validateLicense(boolean preValidateOffline);
}
