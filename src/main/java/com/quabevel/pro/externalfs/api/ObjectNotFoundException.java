/*
 * Unchecked error raised when a path has no object in its root directory.
 */
package com.quabevel.pro.externalfs.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

public class ObjectNotFoundException extends QuabevelRuntimeException {

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public static ObjectNotFoundException of(String rootDirectory, String path) {
        // Path comes first in the message, although it is the second argument. For example,
        // of("bucket", "a/b.csv") gives "Object 'a/b.csv' is not found in 'bucket'".
        return new ObjectNotFoundException("Object '%s' is not found in '%s'".formatted(path, rootDirectory));
    }
}
