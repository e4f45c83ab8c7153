package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * What a run executes: the blocks (by the ids prepareScript gave them; none for all) of the script as the
 * mode, range and position select them, with the parameter values. args holds the values whose names don't
 * start with "$".
 */
public record BlockExecutionProperties(
        ScriptResourceRepresentation script,
        List<String> blockIds,
        Map<String, Object> values,
        Map<String, Object> args,
        RunQueryMode mode,
        @Nullable RangeRepresentation range,
        @Nullable Integer position,
        QueryExecutionCall call) {
}
