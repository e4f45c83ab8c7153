/*
 * Exposes licence operations as JSON-RPC methods. Each one passes its arguments unchanged to
 * LicenseApplicationService and returns the service's result as is. The only logic of its own is
 * the exception mapping handed to AbstractJsonRpcService at construction, which also turns
 * OperationNotAllowedException into ForbiddenException. Clients call the snake-case names in
 * @JsonRpcMethod and bind parameters by the @JsonRpcParam names. So renaming a Java method or
 * parameter changes nothing for clients, while changing an annotation breaks them.
 */
package com.quabevel.pro.license.infrastructure.rpc;

import com.quabevel.pro.license.api.LicenseApplicationService;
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
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * JSON-RPC facade over LicenseApplicationService; LicenseFilter lets it through even while usage is restricted, so
 * a key can be entered. Refusals of the licence server and other rule breaks answer as validation errors.
 * Activation on behalf of another user and re-validation stay internal: the start-up validation runs the latter.
 */
@JsonRpcService
public class LicenseRpcService extends AbstractJsonRpcService {
    private final LicenseApplicationService licenseApplicationService;

    @Inject
    public LicenseRpcService(final LicenseApplicationService licenseApplicationService) {
        // The mapping is built by a static method because nothing on the instance may be used
        // before super returns; it stays fixed for the life of this service.
        super(buildExceptionMapping().build());
        this.licenseApplicationService = licenseApplicationService;
    }

    @JsonRpcMethod("installation_info")
    public InstallationInfoRepresentation installationInfo() {
        return licenseApplicationService.installationInfo();
    }

    @JsonRpcMethod("license_info")
    public LicenseInfoRepresentation licenseInfo() {
        return licenseApplicationService.licenseInfo();
    }

    @JsonRpcMethod("license_key")
    public String licenseKey() {
        return licenseApplicationService.licenseKey();
    }

    /**
     * The service's Optional is returned without unwrapping, so its serialisation is left to the
     * JSON-RPC layer.
     */
    @JsonRpcMethod("license_id")
    public Optional<String> licenseId() {
        return licenseApplicationService.licenseId();
    }

    @JsonRpcMethod("is_usage_restricted")
    public boolean isUsageRestricted() {
        return licenseApplicationService.isUsageRestricted();
    }

    /**
     * The whole command arrives as one named parameter, license_request, and is deserialised into
     * RequestLicenseCommand before the call.
     */
    @JsonRpcMethod("request_license")
    public RequestLicenseResultRepresentation requestLicense(
            @JsonRpcParam("license_request") final RequestLicenseCommand licenseRequest) {
        return licenseApplicationService.requestLicense(licenseRequest);
    }

    /**
     * Shares the parameter name license_request with request_license, but the JSON is deserialised
     * into RestoreLicenseCommand.
     */
    @JsonRpcMethod("restore_license")
    public RestoreLicenseRepresentation restoreLicense(
            @JsonRpcParam("license_request") final RestoreLicenseCommand licenseRequest) {
        return licenseApplicationService.restoreLicense(licenseRequest);
    }

    /**
     * A new device is judged without this installation's id, as when the licence moves to this machine.
     */
    @JsonRpcMethod("activate_license")
    public LicenseActivationResultRepresentation activateLicense(
            @JsonRpcParam("email") final String email,
            @JsonRpcParam("license_key") final String licenseKey,
            @JsonRpcParam("is_new_device") final boolean isNewDevice) {
        // isNewDevice is forwarded unchanged; this method does no checks of its own, so every
        // refusal comes from the service through the mapping.
        return licenseApplicationService.activateLicense(email, licenseKey, isNewDevice);
    }

    /**
     * Takes the same email and key pair as activate_license but no device flag.
     */
    @JsonRpcMethod("validate_license_owner")
    public LicenseOwnerValidationResultRepresentation validateLicenseOwner(
            @JsonRpcParam("email") final String email,
            @JsonRpcParam("license_key") final String licenseKey) {
        return licenseApplicationService.validateLicenseOwner(email, licenseKey);
    }

    @JsonRpcMethod("license_server_url")
    public String licenseServerUrl() {
        return licenseApplicationService.licenseServerUrl();
    }

    @JsonRpcMethod("get_user_devices_by_license")
    public LicenseDevicesRequestResultRepresentation getUserDevicesByLicense(
            @JsonRpcParam("license_key") final String licenseKey) {
        return licenseApplicationService.getUserDevicesByLicense(licenseKey);
    }

    /**
     * Returns no value, so a client learns of a failure only through an error response.
     */
    @JsonRpcMethod("remove_devices_by_license")
    public void removeDevicesByLicense(@JsonRpcParam("devices") final List<LicenseDeviceRepresentation> devices) {
        licenseApplicationService.removeDevicesByLicense(devices);
    }

    @JsonRpcMethod("update_license_owner_personal_data")
    public void updateLicenseOwnerPersonalData(
            @JsonRpcParam("license_owner") final LicenseOwnerPersonalDataUpdateCommand licenseOwner) {
        licenseApplicationService.updateLicenseOwnerPersonalData(licenseOwner);
    }

    /**
     * The three session methods take no parameters; which licence and user the session is for is
     * decided inside the service.
     */
    @JsonRpcMethod("create_checkout_payment_session")
    public PaymentCheckoutSessionRepresentation createCheckoutPaymentSession() {
        return licenseApplicationService.createCheckoutPaymentSession();
    }

    @JsonRpcMethod("open_subscription_management_session")
    public SubscriptionManagementSessionRepresentation openSubscriptionManagementSession() {
        return licenseApplicationService.openSubscriptionManagementSession();
    }

    @JsonRpcMethod("open_subscription_renew_session")
    public SubscriptionRenewSessionRepresentation openSubscriptionRenewSession() {
        return licenseApplicationService.openSubscriptionRenewSession();
    }

    /**
     * Only these two exception types are mapped here; put returns the builder, so mappings chain
     * and the constructor calls build once.
     */
    private static AbstractJsonRpcService.RpcExceptionsMappingBuilder buildExceptionMapping() {
        // Each factory keeps only getMessage() of the caught exception, so its type and cause
        // don't reach the new RPC exception.
        return new AbstractJsonRpcService.RpcExceptionsMappingBuilder()
                .put(ValidationException.class, e -> new ValidationRpcException(e.getMessage()))
                .put(OperationNotAllowedException.class, e -> new ForbiddenException(e.getMessage()));
    }
}
