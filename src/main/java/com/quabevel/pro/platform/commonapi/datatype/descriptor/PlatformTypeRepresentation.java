package com.quabevel.pro.platform.commonapi.datatype.descriptor;

import java.util.List;

/**
 * A data type as the type pickers of the UI show it.
 */
public record PlatformTypeRepresentation(String name, boolean precisionSupported, boolean scaleSupported,
                                         List<String> convertibleTo, List<String> aliases) {
}
