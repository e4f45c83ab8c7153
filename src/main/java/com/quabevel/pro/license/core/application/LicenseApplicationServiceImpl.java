/*
 * Applies the product's license to this installation and keeps the latest validation result
 * available to the rest of the application. Queries such as licenseInfo, licenseId and
 * isUsageRestricted read a cached LicenseValidationResult held in a shared atomic object. The
 * first read with nothing cached runs validateLicense under validateLicenseLock; later calls to
 * validateLicense and to activation replace the cached value through setValidationResult.
 * Activation checks a key locally through LicenseKeyValidationService, registers the device with
 * the license server, stores the key in LicenseRepository, and records a tracking event and a user
 * activity. Checkout, license request and restore, device lists, owner data and subscription
 * sessions are thin pass-throughs to LicenseServer that map commands to requests and responses to
 * representations.
 */
package com.quabevel.pro.license.core.application;

import com.quabevel.license.validation.support.api.LicenseConstraintsValidationService;
import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.license.api.LicenseApplicationService;
import com.quabevel.pro.license.api.commands.LicenseOwnerPersonalDataUpdateCommand;
import com.quabevel.pro.license.api.commands.RequestLicenseCommand;
import com.quabevel.pro.license.api.commands.RestoreLicenseCommand;
import com.quabevel.pro.license.api.events.LicenseValidatedEvent;
import com.quabevel.pro.license.api.representations.InstallationInfoRepresentation;
import com.quabevel.pro.license.api.representations.LicenseActivationResultRepresentation;
import com.quabevel.pro.license.api.representations.LicenseDeviceRemoveRequestRepresentation;
import com.quabevel.pro.license.api.representations.LicenseDeviceRepresentation;
import com.quabevel.pro.license.api.representations.LicenseDevicesRequestResultRepresentation;
import com.quabevel.pro.license.api.representations.LicenseInfoRepresentation;
import com.quabevel.pro.license.api.representations.LicenseOwnerValidationResultRepresentation;
import com.quabevel.pro.license.api.representations.PaymentCheckoutSessionRepresentation;
import com.quabevel.pro.license.api.representations.RequestLicenseResultRepresentation;
import com.quabevel.pro.license.api.representations.RestoreLicenseRepresentation;
import com.quabevel.pro.license.api.representations.SubscriptionManagementSessionRepresentation;
import com.quabevel.pro.license.api.representations.SubscriptionRenewSessionRepresentation;
import com.quabevel.pro.license.core.application.mappers.InstallationInfoMapper;
import com.quabevel.pro.license.core.application.mappers.LicenseInfoMapper;
import com.quabevel.pro.license.core.application.mappers.LicenseOwnerValidationMapper;
import com.quabevel.pro.license.core.domain.model.InstallationInfo;
import com.quabevel.pro.license.core.domain.model.InstallationInfoRepository;
import com.quabevel.pro.license.core.domain.model.License;
import com.quabevel.pro.license.core.domain.model.LicenseRepository;
import com.quabevel.pro.license.core.domain.model.licenseserver.LicenseOwnerPersonalDataUpdateRequest;
import com.quabevel.pro.license.core.domain.model.licenseserver.LicenseRequest;
import com.quabevel.pro.license.core.domain.model.licenseserver.LicenseServer;
import com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation.ActivateDeviceRequest;
import com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation.LicenseDeviceActivationFailedException;
import com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation.LicenseDeviceActivationResponse;
import com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation.LicenseOwnerValidationFailedException;
import com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation.LicenseOwnerValidationResponse;
import com.quabevel.pro.license.core.domain.model.validation.LicenseKeyValidationService;
import com.quabevel.pro.license.core.domain.model.validation.LicensePayload;
import com.quabevel.pro.license.core.domain.model.validation.LicenseStatus;
import com.quabevel.pro.license.core.domain.model.validation.LicenseValidationResult;
import com.quabevel.pro.license.core.domain.model.validation.ValidationPhase;
import com.quabevel.pro.license.infrastructure.licenseserver.CreateCheckoutSessionResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.RequestLicenseResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.RestoreLicenseRequest;
import com.quabevel.pro.license.infrastructure.licenseserver.RestoreLicenseResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.response.CreateSubscriptionRenewSessionResponse;
import com.quabevel.pro.shared.api.AtomicFactory;
import com.quabevel.pro.shared.api.LockFactory;
import com.quabevel.pro.shared.api.SharedAtomicObject;
import com.quabevel.pro.tracking.api.TrackExceptions;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.ValidationException;
import com.quabevel.pro.validation.Validations;
import com.google.common.collect.Maps;
import com.google.inject.name.Named;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseApplicationServiceImpl implements LicenseApplicationService {

    private static final Logger log = LoggerFactory.getLogger(LicenseApplicationServiceImpl.class);
    /**
     * Event name sent to the tracking service after each successful activation, with the license
     * policy id as its only property.
     */
    protected static final String ACTIVATE_LICENSE_EVENT = "ACTIVATE_LICENSE_EVENT";
    private static final String LICENSE_NOTIFICATION_TYPE = "license";

    /**
     * Returned by licenseKey, and sent to the renew session call, when no license has been saved.
     */
    private static final String DEFAULT_UNKNOWN_KEY = null;
    /**
     * Days after the installation's creation time during which the product counts as validly
     * licensed without any stored license.
     */
    private static final Integer GRACE_PERIOD_IN_DAYS = 7;

    private final InstallationInfoRepository installationInfoRepository;
    private final InstallationInfoMapper installationInfoMapper;
    private final LicenseRepository licenseRepository;
    private final LicenseKeyValidationService licenseKeyValidationService;
    private final LicenseServer licenseServer;
    private final LicenseInfoMapper licenseInfoMapper;
    private final LicenseOwnerValidationMapper licenseOwnerValidationMapper;
    /**
     * Read once from ApplicationInfoService at construction. It decides whether the PRO paid-reuse
     * check and the team-specific trial check apply, and it is sent with checkout, request and
     * restore calls.
     */
    private final String productId;
    /**
     * Policy id given to every free license request; checkLicenseCouldBeActivated compares a new
     * key's policy with it to detect a trial.
     */
    private final String freeLicensePolicyId;

    private final UserClientService userService;

    private final TrackingService trackingService;
    private final EventPublisher events;

    private final LicenseConstraintsValidationService licenseConstraintsValidator;
    private final ActivityLoggingService activityLoggingService;
    /**
     * Cache of the latest validation result. It is null until the first validation or activation
     * stores one, and getValidationResult reads it without the lock on its fast path.
     */
    private final SharedAtomicObject<LicenseValidationResult> validationResult;
    /**
     * Serializes validateLicense and the lazy first validation, so concurrent first reads don't
     * each run a validation.
     */
    private final Lock validateLicenseLock;

    @Inject
    public LicenseApplicationServiceImpl(
            ActivityLoggingService activityLoggingService,
            InstallationInfoRepository installationInfoRepository,
            InstallationInfoMapper installationInfoMapper,
            LicenseRepository licenseRepository,
            LicenseKeyValidationService licenseKeyValidationService,
            LicenseServer licenseServer,
            LicenseInfoMapper licenseInfoMapper,
            LicenseOwnerValidationMapper licenseOwnerValidationMapper,
            ApplicationInfoService appInfoService,
            @Named("licensePolicyId") String licensePolicyId,
            UserClientService userService,
            TrackingService trackingService,
            EventPublisher events,
            final LicenseConstraintsValidationService licenseConstraintsValidator,
            LockFactory lockFactory,
            AtomicFactory atomicFactory) {

        this.activityLoggingService = activityLoggingService;
        this.installationInfoRepository = installationInfoRepository;
        this.installationInfoMapper = installationInfoMapper;
        this.licenseOwnerValidationMapper = licenseOwnerValidationMapper;
        this.licenseRepository = licenseRepository;
        this.licenseKeyValidationService = licenseKeyValidationService;
        this.licenseServer = licenseServer;
        this.licenseInfoMapper = licenseInfoMapper;
        this.productId = appInfoService.getProductId();
        this.freeLicensePolicyId = licensePolicyId;
        this.userService = userService;
        this.trackingService = trackingService;
        this.events = events;
        this.licenseConstraintsValidator = licenseConstraintsValidator;

        // Both the lock and the cached result are looked up by fixed names from the injected
        // factories instead of being created here.
        this.validateLicenseLock = lockFactory.getLock("LicenseApplicationService/validateLicenseLock");
        this.validationResult = atomicFactory
                .getAtomicObject("LicenseApplicationService/validationResult", LicenseValidationResult.class);
    }

    @Override
    public InstallationInfoRepresentation installationInfo() {
        InstallationInfo installationInfo = installationInfoEntity();
        return installationInfoMapper.toDto(installationInfo);
    }

    @Override
    public PaymentCheckoutSessionRepresentation createCheckoutPaymentSession() {
        // The checkout session is created for this product id, and only its redirect URL is handed
        // back.
        CreateCheckoutSessionResponse checkoutSession = licenseServer.createCheckoutSession(productId);
        return new PaymentCheckoutSessionRepresentation(checkoutSession.getRedirectUrl());
    }

    @Override
    public LicenseInfoRepresentation licenseInfo() {
        InstallationInfo installationInfo = installationInfoEntity();
        // Grace days are recomputed from the installation's creation time on every call, while the
        // validation result comes from the cache, which is validated first if nothing has been
        // stored yet.
        long remainingGracePeriodInDays = remainingGracePeriodInDays(installationInfo);
        return licenseInfoMapper.toDto(remainingGracePeriodInDays, getValidationResult());
    }

    @Override
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public String licenseKey() {
        // Annotated to require the ADMIN role; returns DEFAULT_UNKNOWN_KEY when no license has
        // been saved.
        return licenseRepository.getLicense().map(License::getLicenseKey).orElse(DEFAULT_UNKNOWN_KEY);
    }

    @Override
    public Optional<String> licenseId() {
        LicenseValidationResult validatedLicense = getValidationResult();
        // in the grace period the result is valid without a licence, so there is no id
        return validatedLicense.getStatus().equals(LicenseStatus.VALID) && validatedLicense.getPayload() != null
                ? Optional.of(validatedLicense.getPayload().getKey()) : Optional.empty();
    }

    @Override
    public boolean isUsageRestricted() {
        final LicenseValidationResult res = getValidationResult();
        // Usage is restricted only when the cached result is invalid and its phase is VALIDATION;
        // an invalid result in any other phase does not restrict.
        return !res.isValid() && res.getValidationPhase().equals(ValidationPhase.VALIDATION);
    }

    @Override
    @TrackExceptions(category = "license", excludes = ValidationException.class)
    public RequestLicenseResultRepresentation requestLicense(RequestLicenseCommand command) {
        // Builds a free license request that always carries this product's id and the injected
        // free policy id, plus the e-mail and personal data from the command.
        LicenseRequest licenseRequest = new LicenseRequest(
                productId,
                freeLicensePolicyId,
                command.getEmail(),
                new LicenseRequest.PersonalData(
                        command.getFirstName(),
                        command.getLastName(),
                        command.getCompany(),
                        command.getRole(),
                        command.getPhone()));

        RequestLicenseResponse response = licenseServer.requestLicense(licenseRequest);

        // The status, key and notification message are copied as returned. The key is not saved
        // here, so it takes effect only through a later activation.
        return new RequestLicenseResultRepresentation(
                response.getStatus(),
                response.getKey(),
                response.getUserNotification().getMessage());
    }

    @Override
    @TrackExceptions(category = "license", excludes = ValidationException.class)
    public RestoreLicenseRepresentation restoreLicense(RestoreLicenseCommand command) {
        // Asks the server to restore licenses for the given e-mail and this product; the restored
        // flag and message are returned unchanged.
        RestoreLicenseRequest restoreLicenseRequest = new RestoreLicenseRequest(command.getEmail(), productId);

        RestoreLicenseResponse response = licenseServer.restoreLicense(restoreLicenseRequest);

        return new RestoreLicenseRepresentation(response.isRestored(), response.getMessage());
    }

    @Override
    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    public LicenseActivationResultRepresentation activateLicense(String email,
                                                                 String licenseKey,
                                                                 boolean isNewDevice) {
        // Activation through this path always passes setValidationResult as false, so a rejected
        // key never replaces the stored license or the cached result here.
        final UserRepresentation user = userService.existingCurrentUser();
        return activateLicenseByUser(user.getUniqueId(), email, licenseKey, isNewDevice, false);

    }

    @Override
    public LicenseActivationResultRepresentation activateLicenseByUser(String userId,
                                                                       String email,
                                                                       String licenseKey,
                                                                       boolean isNewDevice,
                                                                       boolean setValidationResult) {
        // The current installation id is read before validation because device registration, the
        // trial check and the paid-reuse check all compare against it.
        String installationId = installationInfo().getInstallationId();
        // A new device is validated without the current installation id
        LicenseValidationResult res =
                licenseKeyValidationService.validateLicense(licenseKey, isNewDevice ? null : installationId);
        LicenseActivationResultRepresentation.ActivationStatus activationStatus;
        // A valid key first goes through checkLicenseCouldBeActivated, which may throw
        // ValidationException before anything is saved, and then through device activation. An
        // invalid key only receives a status.
        if (res.isValid()) {
            checkLicenseCouldBeActivated(res.getPayload(), installationId);
            activationStatus = activateValidLicense(res, installationId, licenseKey, userId);
            notifyUserAboutNewLicense();
        } else {
            // Starting from INVALID, an expired key becomes EXPIRED and may be changed again to
            // PAID_LICENSE_REUSE below.
            activationStatus = LicenseActivationResultRepresentation.ActivationStatus.INVALID;
            if (LicenseStatus.EXPIRED.equals(res.getStatus())) {
                activationStatus = LicenseActivationResultRepresentation.ActivationStatus.EXPIRED;
            }

            // This check needs the PRO product and a decoded payload: a paid key whose e-mail
            // matches the given one case-insensitively but which is bound to another installation
            // yields PAID_LICENSE_REUSE. For example, a paid, expired key for the same e-mail that
            // is bound to installation B, activated on installation A, reports PAID_LICENSE_REUSE
            // instead of EXPIRED.
            if (res.getPayload() != null && Product.PRO.getId().equals(productId)) {
                boolean paidLicense = Licenses.isPaid(res.getPayload());
                boolean userEmailMatches = res.getPayload().getEmail().equalsIgnoreCase(email);
                boolean installationIdMatches = checkInstallationId(res);

                if (paidLicense && userEmailMatches && !installationIdMatches) {
                    activationStatus = LicenseActivationResultRepresentation.ActivationStatus.PAID_LICENSE_REUSE;
                }
            }
            // For PAID_LICENSE_REUSE nothing is saved, even when setValidationResult is true.
            saveLicenseAndValidationResult(licenseKey, setValidationResult, res, activationStatus);
        }

        // The owner e-mail is returned only when the result has a payload; the additional data is
        // passed through from the validation result.
        return new LicenseActivationResultRepresentation(activationStatus,
                res.getPayload() != null ? res.getPayload().getEmail() : null, res.getAdditionalData());
    }

    @Override
    public LicenseOwnerValidationResultRepresentation validateLicenseOwner(final String email,
                                                                           final String licenseKey) {

        // Validated with a null installation id, the same way activation validates a key for a new
        // device.
        final LicenseValidationResult licenseValidationResult = licenseKeyValidationService.validateLicense(
                licenseKey,
                null);

        // The outcome is decided locally where possible. A valid key with a different e-mail
        // returns an unavailable response at once, and a key that is neither valid nor expired
        // returns another one. Only a valid key with a matching e-mail, or an expired key, reaches
        // the server.
        if (licenseValidationResult.isValid()) {
            // if license is valid - we check the email from user form against email from license
            if (!licenseValidationResult.getPayload().getEmail().equalsIgnoreCase(email)) {
                return licenseOwnerValidationMapper
                        .toDto(LicenseOwnerValidationResponse.personalDataUnavailable(false), true);
            }
        } else {
            // we do not try to request the license owner information if validation result is neither valid nor expired
            if (!licenseValidationResult.isExpired()) {
                return licenseOwnerValidationMapper.toDto(LicenseOwnerValidationResponse.personalDataUnavailable(),
                        false);
            }
        }

        try {
            // in other case we ask validation on server side
            LicenseOwnerValidationResponse ownerValidationResult =
                    licenseServer.validateLicenseOwner(licenseKey, email);
            return licenseOwnerValidationMapper.toDto(ownerValidationResult);
        } catch (LicenseOwnerValidationFailedException e) {
            // A server failure is logged and turned into an unavailable response, so callers never
            // see LicenseOwnerValidationFailedException.
            log.error(e.getMessage(), e);
            return licenseOwnerValidationMapper.toDto(LicenseOwnerValidationResponse.personalDataUnavailable());
        }
    }

    @Override
    public String licenseServerUrl() {
        return licenseServer.serverUrl();
    }

    @Override
    public LicenseDevicesRequestResultRepresentation getUserDevicesByLicense(String licenseKey) {
        return licenseServer.getUserDevicesByLicense(licenseKey);
    }

    @Override
    public void removeDevicesByLicense(final List<LicenseDeviceRepresentation> devices) {
        // Only each device's id and its license id are forwarded to the server for removal.
        List<LicenseDeviceRemoveRequestRepresentation> devicesForRequest = devices.stream()
                .map((device) -> new LicenseDeviceRemoveRequestRepresentation(device.getId(), device.getLicenseId()))
                .toList();
        licenseServer.removeDevicesByLicense(devicesForRequest);
    }

    @Override
    public void updateLicenseOwnerPersonalData(final LicenseOwnerPersonalDataUpdateCommand command) {
        LicenseOwnerPersonalDataUpdateRequest updateRequest = new LicenseOwnerPersonalDataUpdateRequest(
                command.getLicenseKey(),
                command.getEmail(),
                command.getFirstName(), command.getLastName(),
                command.getCompany(),
                command.getRole(),
                command.getPhone());

        // Every field of the command is forwarded, and nothing from the server is returned to the
        // caller.
        licenseServer.updateLicenseOwnerPersonalData(updateRequest);
    }

    @Override
    public SubscriptionManagementSessionRepresentation openSubscriptionManagementSession() {
        final String currentUsersEmail = userService.existingCurrentUser().getPersonalData().getEmail();

        // Optional.orElseThrow throws NoSuchElementException when no license is stored, because
        // the session is opened for the stored key.
        License license = licenseRepository.getLicense().orElseThrow();

        // The server's response is ignored; the caller only receives the e-mail that the session
        // was opened for.
        licenseServer.createSubscriptionManagementSession(currentUsersEmail, license.getLicenseKey());

        return new SubscriptionManagementSessionRepresentation(currentUsersEmail);
    }

    @Override
    public SubscriptionRenewSessionRepresentation openSubscriptionRenewSession() {
        final String currentUsersEmail = userService.existingCurrentUser().getPersonalData().getEmail();

        // Unlike the management session, a missing license does not throw here;
        // DEFAULT_UNKNOWN_KEY is sent instead.
        final String licenseKey = licenseRepository.getLicense().map(License::getLicenseKey)
                .orElse(DEFAULT_UNKNOWN_KEY);

        CreateSubscriptionRenewSessionResponse response =
                licenseServer.createSubscriptionRenewSession(currentUsersEmail, licenseKey);

        return new SubscriptionRenewSessionRepresentation(currentUsersEmail, response.getRedirectUrl());
    }

    /**
     * Registers this installation as a device on the license server. It then stores the key,
     * caches the given result (which publishes an event) and sends the tracking event. If the
     * server answers that the device was not activated, it returns DEVICE_LIMIT_REACHED without
     * saving anything. A LicenseDeviceActivationFailedException is only logged, and the license is
     * then saved and reported VALID.
     */
    private LicenseActivationResultRepresentation.ActivationStatus activateValidLicense(LicenseValidationResult validationResult,
                                                                                        String installationId,
                                                                                        String licenseKey,
                                                                                        String userId) {
        try {
            LicenseDeviceActivationResponse activationResult = licenseServer.activateLicenseOnDevice(
                    new ActivateDeviceRequest(
                            installationId,
                            DeviceInformation.getHostName(),
                            DeviceInformation.getOperatingSystem(),
                            licenseKey));
            if (!activationResult.isDeviceActivated()) {
                return LicenseActivationResultRepresentation.ActivationStatus.DEVICE_LIMIT_REACHED;
            }
        } catch (LicenseDeviceActivationFailedException e) {
            log.error("Device activation error", e);
        }
        saveLicense(licenseKey);
        setValidationResult(validationResult);
        Map<String, Object> eventProperties = Maps.newHashMap();
        eventProperties.put("policy_id", validationResult.getPayload().getPolicyId());
        this.trackingService.sendEvent(ACTIVATE_LICENSE_EVENT, userId, eventProperties);
        return LicenseActivationResultRepresentation.ActivationStatus.VALID;
    }

    private void saveLicenseAndValidationResult(String licenseKey,
                                                boolean setValidationResult,
                                                LicenseValidationResult res,
                                                LicenseActivationResultRepresentation.ActivationStatus activationStatus) {
        // Saving happens only when requested and never for PAID_LICENSE_REUSE. When it does
        // happen, an invalid or expired key replaces the stored license, and its result becomes
        // the cached one.
        if (setValidationResult && activationStatus != LicenseActivationResultRepresentation.ActivationStatus.PAID_LICENSE_REUSE) {
            setValidationResult(res);
            saveLicense(licenseKey);
        }
    }

    private void saveLicense(String licenseKey) {
        License license = new License(licenseKey, Instant.now());
        // Removing first keeps at most one stored license; the new entry is timestamped with the
        // current time.
        licenseRepository.removeLicense();
        licenseRepository.saveLicense(license);
    }

    // For team-specific products a new trial license is rejected when another license of the same product is saved
    private void checkLicenseCouldBeActivated(LicensePayload newLicensePayload, String installationId) {
        licenseRepository.getLicense().ifPresent(license -> {
            // The stored license is re-validated against this installation to learn its key and
            // product.
            LicenseValidationResult res =
                    licenseKeyValidationService.validateLicense(license.getLicenseKey(), installationId);

            boolean sameLicense = res.getPayload().getKey().equals(newLicensePayload.getKey());
            boolean trialLicense = Product.isTeamSpecific(productId)
                    && newLicensePayload.getPolicyId().equals(freeLicensePolicyId);

            boolean sameProduct = res.getPayload().getProductId().equals(newLicensePayload.getProductId());

            // Activation is rejected only when all three conditions hold: the key differs, the
            // product is team-specific and the new key uses the free policy, and both keys belong
            // to the same product. Re-activating the same key, or activating a key with another
            // policy, passes.
            if (!sameLicense && trialLicense && sameProduct) {
                throw new ValidationException("Active license is already present");
            }
        });

        // The e-mail constraint check runs whether or not a license was already stored.
        licenseConstraintsValidator.validateLicenseEmail(newLicensePayload.getEmail());
    }

    /**
     * Every caller that needs installation info goes through this method; the optional is handed
     * to Validations.checkOptional with the given message.
     */
    private InstallationInfo installationInfoEntity() {
        return Validations.checkOptional(installationInfoRepository.getInstallationInfo(),
                "Installation info is not available");
    }

    /**
     * The fast path reads the cache without locking; only when nothing has been stored yet does it
     * fall back to a locked validation.
     */
    private LicenseValidationResult getValidationResult() {
        LicenseValidationResult localLicenseValidationResult = validationResult.get();
        if (localLicenseValidationResult == null) {
            return validateAndGetResult();
        }
        return localLicenseValidationResult;
    }

    private LicenseValidationResult validateAndGetResult() {
        try {
            validateLicenseLock.lock();
            // Re-checked under the lock because another thread may have stored a result between
            // the unlocked read and taking the lock. The first validation always pre-validates
            // offline.
            if (validationResult.get() == null) {
                validateLicense(true);
            }
            return validationResult.get();
        } finally {
            validateLicenseLock.unlock();
        }
    }

    /**
     * Every stored result, valid or not, publishes a LicenseValidatedEvent, and it does so after
     * the cache is updated.
     */
    private void setValidationResult(LicenseValidationResult validationResult) {
        this.validationResult.set(validationResult);

        this.events.publish(new LicenseValidatedEvent());
    }

    /**
     * Decides the result in this order. No installation info gives invalid. No license within the
     * grace period gives valid with a null payload. No license after it gives invalid. Otherwise
     * the stored key is checked offline when preValidateOffline is true, or fully against this
     * installation when it is false.
     */
    @Override
    public void validateLicense(boolean preValidateOffline) {
        validateLicenseLock.lock();
        try {
            log.info("Validating license (pre-validating offline = {})...", preValidateOffline);
            Optional<InstallationInfo> installationInfo = installationInfoRepository.getInstallationInfo();
            if (installationInfo.isEmpty()) {
                setValidationResult(LicenseValidationResult.invalid());
                return;
            }

            InstallationInfo info = installationInfo.get();
            Optional<License> licenseOptional = licenseRepository.getLicense();
            // The grace period is over once the remaining days reach zero. For example, an
            // installation created 6 days 23 hours ago gives 7 - 6 = 1 and is still in grace; at 7
            // full days it gives 0, and an unlicensed installation becomes invalid.
            boolean graceExpiredExpired = remainingGracePeriodInDays(info) <= 0;

            if (licenseOptional.isEmpty() && !graceExpiredExpired) {
                setValidationResult(LicenseValidationResult.valid(null));
                return;
            }

            if (licenseOptional.isEmpty()) {
                setValidationResult(LicenseValidationResult.invalid());
                return;
            }

            License license = licenseOptional.get();
            // The offline result is stored as it is; no key comparison or license replacement
            // happens on this path.
            if (preValidateOffline) {
                setValidationResult(licenseKeyValidationService.preValidateLicense(license.getLicenseKey()));
            } else {
                LicenseValidationResult licenseValidationResult =
                        licenseKeyValidationService.validateLicense(license.getLicenseKey(), info.getInstallationId());

                // When validation returns a key that differs from the stored one, the user is
                // notified and the returned key replaces the stored license before the result is
                // cached.
                if (!license.getLicenseKey().equals(licenseValidationResult.getKey())) {
                    notifyUserAboutNewLicense();
                    saveLicense(licenseValidationResult.getKey());
                }

                setValidationResult(licenseValidationResult);
            }
        } finally {
            validateLicenseLock.unlock();
        }
    }

    private void notifyUserAboutNewLicense() {
        // Nothing is logged when there is no current user.
        userService.currentUser().ifPresent(user ->
                activityLoggingService.logActivityTx(ActivityRepresentation.builder()
                        .type(LICENSE_NOTIFICATION_TYPE)
                        .actorId(user.getUniqueId())
                        .details(new LicenseChangedDetails())
                        .title("License has been applied")
                        .action(LICENSE_NOTIFICATION_TYPE)
                        .build()));
    }

    private boolean checkInstallationId(LicenseValidationResult result) {
        boolean installationIdMatches = true;
        // A payload without an installation id counts as matching, so only keys bound to another
        // installation fail this check.
        if (result.getPayload().getInstallationId() != null) {
            installationIdMatches = installationInfo().getInstallationId()
                    .equals(result.getPayload().getInstallationId());
        }
        return installationIdMatches;
    }

    private static long remainingGracePeriodInDays(InstallationInfo installationInfo) {
        // Duration.toDays drops partial days, so the remaining count falls by one only after each
        // full 24 hours. It turns negative once more than seven full days have passed.
        return GRACE_PERIOD_IN_DAYS - Duration.between(installationInfo.getCreatedAt(), Instant.now()).toDays();
    }

}
