/*
 * Bundles the inputs of one editor parse as immutable values: which resource, how it runs, where
 * the cursors are, which range is selected and how parameters are read. range is the only
 * component marked nullable. The facade's parse method accepts a nullable ParseContext and does
 * not read it.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.script.api.Position;
import com.quabevel.script.core.lang.runtime.ErrorPositionFactory;

import java.util.List;

import javax.annotation.Nullable;

/**
 * How a script is parsed for the editor: the resource, the run mode, the cursor, the selected range when only a
 * part runs, parameter parsing, whether the run is an explain, and the platform's SQL processor.
 */
public record ParseContext(ResourceDescriptor resource,
                           RunQueryMode mode,
                           CursorContext cursorContext,
                           @Nullable RangeRepresentation range,
                           ParametersContext parametersContext,
                           boolean explain,
                           SqlProcessor sqlProcessor,
                           ErrorPositionFactory errorPositionFactory) {

    /** The cursor positions in the script. */
    public record CursorContext(List<Position> positions) {
    }

    /**
     * Wraps the lexer's ParameterParsing mode in its own nested record, the way CursorContext
     * wraps the cursor positions.
     */
    public record ParametersContext(ParameterParsing parameterParsing) {
    }
}
