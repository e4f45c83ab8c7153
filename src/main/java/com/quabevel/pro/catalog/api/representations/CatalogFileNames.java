package com.quabevel.pro.catalog.api.representations;

import java.util.Locale;

/**
 * Classifies catalog file names.
 */
public final class CatalogFileNames {
    private static final String SEMANTIC_MODEL_EXTENSION = ".smdl";

    private CatalogFileNames() {
    }

    /**
     * Whether a file name denotes a semantic-model ({@code .smdl}) file.
     */
    public static boolean isSemanticModelFile(final String fileName) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so "Model.SMDL" also
        // matches; a null name throws NullPointerException.
        return fileName.toLowerCase(Locale.ROOT).endsWith(SEMANTIC_MODEL_EXTENSION);
    }

    /**
     * Whether a file name denotes a non-executable file: a linter config file
     * or a semantic-model file.
     */
    public static boolean isNonExecutableFile(final String fileName) {
        return LinterUtil.isLinterConfigFile(fileName)
                || isSemanticModelFile(fileName);
    }
}
