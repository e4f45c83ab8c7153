/*
 * Whether a chat is shared; the token may be null.
 */
package com.quabevel.core.assistantai.api.history;

import javax.annotation.Nullable;

public record ShareStatusRepresentation(boolean shared, @Nullable String shareToken) {
}
