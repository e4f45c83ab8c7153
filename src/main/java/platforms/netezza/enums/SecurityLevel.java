/*
 * Lombok generates the constructor and the getters getId and getConnectionValue; getExistingValue
 * turns a stored id back into a constant.
 */
package platforms.netezza.enums;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The SSL choice of a Netezza connection: the id stored with the connection and the value the driver's
 * securityLevel URL parameter takes.
 */
@Getter
@AllArgsConstructor
public enum SecurityLevel {
    ONLY_UNSECURED("only_unsecured", "onlyUnSecured"),
    PREFERRED_UNSECURED("preferred_unsecured", "preferredUnSecured"),
    PREFERRED_SECURED("preferred_secured", "preferredSecured"),
    ONLY_SECURED("only_secured", "onlySecured");

    private final String id;
    private final String connectionValue;

    /**
     * Scans the four constants and matches the id exactly, case included. "preferred_secured"
     * gives PREFERRED_SECURED, whose connectionValue is "preferredSecured", while
     * "PREFERRED_SECURED" or null matches nothing and throws QuabevelRuntimeException.
     */
    public static SecurityLevel getExistingValue(String id) {
        return Arrays.stream(values())
                .filter(level -> level.id.equals(id))
                .findFirst()
                .orElseThrow(() -> new QuabevelRuntimeException("Unknown Netezza security level '%s'".formatted(id)));
    }
}
