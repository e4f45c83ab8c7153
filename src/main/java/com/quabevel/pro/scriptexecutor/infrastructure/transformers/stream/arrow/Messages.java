/*
 * Builds error texts about scale for the Arrow value transformers.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow;

/**
 * Texts of the Arrow value transformers; the private constructor prevents instances.
 */
public final class Messages {

    private Messages() {
    }

    public static String getScaleShouldBeProvidedForTypeMessage(final String type) {
        return "A scale must be given for the %s type".formatted(type);
    }

    /**
     * For scale 40 and type DECIMAL the text is "Scale 40 is not supported for the DECIMAL type".
     */
    public static String getScaleValueIsNotSupportedForTypeMessage(final Integer scale, final String type) {
        return "Scale %d is not supported for the %s type".formatted(scale, type);
    }
}
