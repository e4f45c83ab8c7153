package com.quabevel.pro.execution.client.api;

import com.quabevel.pro.execution.common.api.representations.OutputType;

/** How results of a script are read and written: at most maxRows rows per result (0 for all). */
public record ProcessingSettings(int maxRows, OutputType outputType) {
}
