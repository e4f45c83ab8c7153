/*
 * preValidateLicense checks only the key's shape and never calls out; validateLicense runs it
 * first and stops on a malformed key, and otherwise asks LicenseServer, turning its answer into a
 * VALIDATION-phase result and every failure into an invalid result with a message.
 */
package com.quabevel.pro.license.core.domain.model.validation;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.license.core.domain.model.licenseserver.LicenseServer;
import com.quabevel.pro.license.infrastructure.licenseserver.response.LicenseValidationResponse;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks licence keys. Only the licence server can accept a key: offline, a key can merely be told malformed.
 */
public class LicenseKeyValidationService {
    private static final Logger log = LoggerFactory.getLogger(LicenseKeyValidationService.class);

    // The key format is the licence server's; all that is known here is that a key is one run of visible characters.
    private static final Pattern KEY_SHAPE = Pattern.compile("\\p{Graph}+");
    static final String MALFORMED_KEY_MESSAGE = "The licence key is malformed";

    private final LicenseServer licenseServer;

    @Inject
    public LicenseKeyValidationService(LicenseServer licenseServer) {
        this.licenseServer = licenseServer;
    }

    /**
     * A malformed key is invalid at once; any other key stays NOT_VALIDATED until the licence server answers.
     */
    public LicenseValidationResult preValidateLicense(@Nullable String licenseKey) {
        // matches needs the whole key to be one or more visible ASCII characters, since \p{Graph}
        // is ASCII-only by default: AB-12 passes, AB 12 fails at the space, and an empty key fails
        // because + needs at least one character.
        if (licenseKey == null || !KEY_SHAPE.matcher(licenseKey).matches()) {
            return LicenseValidationResult.invalid(licenseKey, MALFORMED_KEY_MESSAGE);
        }
        return LicenseValidationResult.notValidated(licenseKey);
    }

    /**
     * Asks the licence server. Without an installation id the key is judged as if for a new device. A refusal, or
     * a server that cannot be reached, makes the key invalid.
     */
    public LicenseValidationResult validateLicense(@Nullable String licenseKey, @Nullable String installationId) {
        LicenseValidationResult offline = preValidateLicense(licenseKey);
        // Only a malformed key gets the VALIDATION phase here, so this returns early without a
        // server call; otherwise the NOT_VALIDATED result is discarded.
        if (offline.getValidationPhase() == ValidationPhase.VALIDATION) {
            return offline;
        }
        try {
            LicenseValidationResponse answer = licenseServer.validateLicense(licenseKey, installationId);
            // A null key in the answer falls back to the key that was sent, and the server's
            // message travels in AdditionalData beside its additional data.
            return LicenseValidationResult.validated(answer.getStatus(),
                    Objects.requireNonNullElse(answer.getKey(), licenseKey), answer.getPayload(),
                    new LicenseValidationResult.AdditionalData(answer.getAdditionalData(), answer.getMessage()));
        } catch (ValidationException e) {
            // A refusal is not logged, unlike the failures below.
            return LicenseValidationResult.invalid(licenseKey, e.getMessage());
        } catch (QuabevelRuntimeException e) {
            log.warn("Licence validation failed", e);
            return LicenseValidationResult.invalid(licenseKey, e.getMessage());
        }
    }
}
