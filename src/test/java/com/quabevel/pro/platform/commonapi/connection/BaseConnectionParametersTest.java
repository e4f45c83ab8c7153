/*
 * Checks how BaseConnectionParameters reads typed values out of string parameters. It also covers
 * the clipboard mode, which tolerates missing values, and copy, whose changes must not reach the
 * original.
 */
package com.quabevel.pro.platform.commonapi.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class BaseConnectionParametersTest {

    @Test
    void valuesFromJsonAreReadAndMissingRequiredOnesFailOutsideTheClipboard() {
        // All values arrive as strings, as they would from JSON.
        var parameters = new BaseConnectionParameters("c", null,
                Map.of("port", "3307", "timeout", "soon", "host", " ", "flag", "TRUE"), null, null);
        // "3307" is read as the integer 3307.
        assertEquals(Optional.of(3307), parameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT));
        // The unparseable "soon" fails, and the message carries the display name Timeout.
        var notANumber = assertThrows(QuabevelRuntimeException.class,
                () -> parameters.getIntegerValue("timeout", "Timeout"));
        assertTrue(notANumber.getMessage().contains("Timeout"), notANumber.getMessage());
        // The upper-case TRUE reads as true.
        assertTrue(parameters.getExistingBooleanValue("flag", "Flag"));
        // A host of a single space counts as missing, so reading it as an existing value fails.
        assertThrows(QuabevelRuntimeException.class,
                () -> parameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_HOST));

        var clipboard = new BaseConnectionParameters("c", null, Map.of(), null, null, ConnectionParameterMode.CLIPBOARD);
        // In clipboard mode a missing string reads as null and a missing boolean as false, without
        // an error.
        assertNull(clipboard.getExistingStringValue(CommonParameters.INFO_PARAMETER_PASSWORD));
        assertFalse(clipboard.getExistingBooleanValue("flag", "Flag"));
    }

    @Test
    void aCopyTakesOverridesWithoutChangingTheConnection() {
        var parameters = new BaseConnectionParameters("c", null, Map.of("database", "a"), Map.of(), null);
        // The original was built from immutable Map.of maps, yet the copy accepts changes below,
        // so the copy holds mutable maps of its own.
        var copy = parameters.copy();
        // An empty value removes the key rather than storing it.
        copy.putOrRemoveIfEmptyValue("database", "");
        copy.getAdvancedParameters().put("x", true);
        assertFalse(copy.getParameters().containsKey("database"));
        assertEquals("a", parameters.getParameters().get("database"));
        assertTrue(parameters.getAdvancedParameters().isEmpty());
    }
}
