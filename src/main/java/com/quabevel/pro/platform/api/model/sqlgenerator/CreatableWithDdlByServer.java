package com.quabevel.pro.platform.api.model.sqlgenerator;

import com.quabevel.pro.platform.api.model.HasOverrides;

/** An object whose DDL the server reports (through the platform's DDL reader) instead of generating it. */
public interface CreatableWithDdlByServer extends HasOverrides {
}
