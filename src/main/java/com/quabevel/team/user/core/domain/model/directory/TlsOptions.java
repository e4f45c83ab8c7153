/*
 * Names the trust store, by file id, and its password used for TLS; ServerSettings holds it as an
 * optional field.
 */
package com.quabevel.team.user.core.domain.model.directory;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TlsOptions {

    String trustStoreFileId;

    char[] trustStorePassword;
}
