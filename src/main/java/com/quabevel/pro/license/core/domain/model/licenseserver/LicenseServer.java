/*
 * Each public method pairs one server path with a request body and an answer type and goes through
 * post, which serializes the body with the private mapper copy, waits at most TIMEOUT, and then
 * either reads the 2xx body or throws. Device activation and owner validation catch post's
 * QuabevelRuntimeException and rethrow it as their own exception types. One HttpClient per
 * instance serves every call.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.license.api.representations.LicenseDeviceRemoveRequestRepresentation;
import com.quabevel.pro.license.api.representations.LicenseDevicesRequestResultRepresentation;
import com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation.ActivateDeviceRequest;
import com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation.LicenseDeviceActivationFailedException;
import com.quabevel.pro.license.core.domain.model.licenseserver.deviceactivation.LicenseDeviceActivationResponse;
import com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation.LicenseOwnerValidationFailedException;
import com.quabevel.pro.license.core.domain.model.licenseserver.ownervalidation.LicenseOwnerValidationResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.CreateCheckoutSessionResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.RequestLicenseResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.RestoreLicenseRequest;
import com.quabevel.pro.license.infrastructure.licenseserver.RestoreLicenseResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.response.CreateSubscriptionRenewSessionResponse;
import com.quabevel.pro.license.infrastructure.licenseserver.response.LicenseValidationResponse;
import com.quabevel.pro.validation.ValidationException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.name.Named;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Client of the licence server: JSON over HTTP POST to the configured URL. An answer in the 4xx range is a refusal
 * whose message is meant for the user and becomes a ValidationException; a server that cannot be reached, or any
 * other failed answer, becomes a QuabevelRuntimeException.
 */
public class LicenseServer {
    /**
     * Used as the client's connect timeout and as each request's timeout; an answer that does not
     * arrive in time raises HttpTimeoutException, an IOException, which post reports as the server
     * being unreachable.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String serverUrl;
    private final ObjectMapper mapper;
    /**
     * Built once per LicenseServer; HttpClient's default redirect policy is NEVER, which is why
     * post sees 3xx answers itself.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    @Inject
    public LicenseServer(@Named("licenseServerUrl") String serverUrl, ObjectMapper mapper) {
        // Drops one trailing slash so that appending a path such as /licenses/validate gives a
        // single slash; a URL ending in two slashes keeps one.
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        // newer licence servers may send fields this client does not know yet
        this.mapper = mapper.copy().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public String serverUrl() {
        return serverUrl;
    }

    public LicenseValidationResponse validateLicense(String licenseKey, @Nullable String installationId) {
        return post("/licenses/validate", new KeyQuery(licenseKey, installationId), LicenseValidationResponse.class);
    }

    public RequestLicenseResponse requestLicense(LicenseRequest request) {
        return post("/licenses/request", request, RequestLicenseResponse.class);
    }

    public RestoreLicenseResponse restoreLicense(RestoreLicenseRequest request) {
        return post("/licenses/restore", request, RestoreLicenseResponse.class);
    }

    public LicenseDeviceActivationResponse activateLicenseOnDevice(ActivateDeviceRequest request) {
        try {
            // Any QuabevelRuntimeException from post, such as an unreachable server or a 5xx
            // answer, is rethrown as LicenseDeviceActivationFailedException with the same message
            // and the original as cause.
            return post("/devices/activate", request, LicenseDeviceActivationResponse.class);
        } catch (QuabevelRuntimeException e) {
            throw new LicenseDeviceActivationFailedException(e.getMessage(), e);
        }
    }

    public LicenseDevicesRequestResultRepresentation getUserDevicesByLicense(String licenseKey) {
        // Only the key is sent; the installation id is left null.
        return post("/devices/list", new KeyQuery(licenseKey, null), LicenseDevicesRequestResultRepresentation.class);
    }

    public void removeDevicesByLicense(List<LicenseDeviceRemoveRequestRepresentation> devices) {
        // The list itself is the JSON body, and a null answer type means the answer body is never
        // read.
        post("/devices/remove", devices, null);
    }

    public LicenseOwnerValidationResponse validateLicenseOwner(String licenseKey, String email) {
        try {
            return post("/owners/validate", new OwnerQuery(licenseKey, email), LicenseOwnerValidationResponse.class);
        } catch (QuabevelRuntimeException e) {
            throw new LicenseOwnerValidationFailedException(e.getMessage(), e);
        }
    }

    public void updateLicenseOwnerPersonalData(LicenseOwnerPersonalDataUpdateRequest request) {
        post("/owners/update", request, null);
    }

    public CreateCheckoutSessionResponse createCheckoutSession(String productId) {
        return post("/checkout/sessions", new ProductQuery(productId), CreateCheckoutSessionResponse.class);
    }

    /** The licence server e-mails the owner a link to manage the subscription. */
    public void createSubscriptionManagementSession(String email, @Nullable String licenseKey) {
        post("/subscriptions/management-sessions", new OwnerQuery(licenseKey, email), null);
    }

    public CreateSubscriptionRenewSessionResponse createSubscriptionRenewSession(String email,
                                                                                 @Nullable String licenseKey) {
        return post("/subscriptions/renew-sessions", new OwnerQuery(licenseKey, email),
                CreateSubscriptionRenewSessionResponse.class);
    }

    /**
     * Returns null only when answerType is null; otherwise the 2xx body is read into answerType.
     */
    @Nullable
    private <T> T post(String path, Object body, @Nullable Class<T> answerType) {
        try {
            // The body is serialized before anything is sent, so a body Jackson cannot write fails
            // here as an IOException, since Jackson's processing exceptions are IOExceptions.
            HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + path))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body)))
                    .build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            int status = response.statusCode();
            // 4xx is tested first, so the test below only catches 3xx, 5xx and higher: a 404
            // becomes a ValidationException with the server's message, a 503 a
            // QuabevelRuntimeException naming 503 and the path.
            if (status >= 400 && status < 500) {
                throw new ValidationException(refusalMessage(response.body()));
            }
            if (status >= 300) {
                throw new QuabevelRuntimeException("The licence server answered " + status + " to " + path);
            }
            // An answer Jackson cannot read into answerType also throws an IOException and is
            // reported below as the server being unreachable.
            return answerType == null ? null : mapper.readValue(response.body(), answerType);
        } catch (IOException e) {
            throw new QuabevelRuntimeException("The licence server cannot be reached at " + serverUrl, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new QuabevelRuntimeException("Interrupted while waiting for the licence server", e);
        }
    }

    private String refusalMessage(byte[] body) {
        try {
            // path gives a missing node instead of null when there is no message field, and asText
            // with a default then yields the empty string.
            String message = mapper.readTree(body).path("message").asText("");
            // A blank message, a missing one and an unreadable body all end with the same generic
            // refusal text.
            return message.isBlank() ? "The licence server refused the request" : message;
        } catch (IOException e) {
            return "The licence server refused the request";
        }
    }

    record KeyQuery(String licenseKey, @Nullable String installationId) {
    }

    /**
     * Components are key then email, and every caller passes them in that order even where its own
     * parameters come email first.
     */
    record OwnerQuery(@Nullable String licenseKey, String email) {
    }

    record ProductQuery(String productId) {
    }
}
