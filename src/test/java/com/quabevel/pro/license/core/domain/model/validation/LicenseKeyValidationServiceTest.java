/*
 * Checks that validateLicense reports an invalid key in the VALIDATION phase in two cases. In the
 * first, the license server cannot be reached because nothing listens on its port. In the second,
 * the key is malformed and the server address can never resolve, so the request cannot succeed.
 */
package com.quabevel.pro.license.core.domain.model.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quabevel.pro.license.core.domain.model.licenseserver.LicenseServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class LicenseKeyValidationServiceTest {

    @Test
    void keyIsInvalidWhileTheLicenseServerCannotBeReached() throws Exception {
        // Binding port 0 lets the system pick a free port; closing the socket leaves that port
        // with nothing listening, so connecting to it fails.
        int closedPort;
        try (var socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        var service = new LicenseKeyValidationService(
                new LicenseServer("http://localhost:" + closedPort, new ObjectMapper()));

        LicenseValidationResult result = service.validateLicense("SOME-LICENSE-KEY", "installation");

        assertFalse(result.isValid());
        assertEquals(ValidationPhase.VALIDATION, result.getValidationPhase());
        // The result still carries the key that was checked.
        assertEquals("SOME-LICENSE-KEY", result.getKey());
    }

    @Test
    void malformedKeyIsInvalidWithoutAskingTheLicenseServer() {
        // The .invalid domain never resolves, so a result here cannot come from a server answer.
        var service = new LicenseKeyValidationService(new LicenseServer("http://unused.invalid", new ObjectMapper()));

        LicenseValidationResult result = service.validateLicense("two words", null);

        assertEquals(ValidationPhase.VALIDATION, result.getValidationPhase());
        // The message is the service's MALFORMED_KEY_MESSAGE constant, and the installation
        // argument here is null.
        assertEquals(LicenseKeyValidationService.MALFORMED_KEY_MESSAGE, result.getAdditionalData().getValidationMessage());
    }
}
