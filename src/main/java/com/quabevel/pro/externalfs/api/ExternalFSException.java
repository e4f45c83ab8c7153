/*
 * Unchecked failure of an external file system operation, with factories for common messages.
 */
package com.quabevel.pro.externalfs.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

public class ExternalFSException extends QuabevelRuntimeException {

    public ExternalFSException(String message) {
        super(message);
    }

    public static ExternalFSException objectAlreadyExists(String sourcePath, String targetPath) {
        // For example, objectAlreadyExists("a/x.csv", "b/x.csv") gives "Cannot move 'a/x.csv':
        // 'b/x.csv' already exists".
        return new ExternalFSException("Cannot move '%s': '%s' already exists".formatted(sourcePath, targetPath));
    }

    public static ExternalFSException noSuitableFileSystem(FileSystemType type) {
        // The message uses the enum constant's name, such as S3, not its label.
        return new ExternalFSException("No file system is available for type " + type);
    }
}
