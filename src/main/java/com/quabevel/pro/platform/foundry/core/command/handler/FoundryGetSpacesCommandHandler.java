/*
 * Answers the get_spaces command with the names of the Spaces that
 * FoundryNamespaceReader.readSpaces returns.
 */
package com.quabevel.pro.platform.foundry.core.command.handler;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.command.handler.CommandExecutionContext;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryNamespaceReader;

/**
 * Lists the names of the reachable Spaces via
 * {@link com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryNamespaceReader#readSpaces}.
 */
public class FoundryGetSpacesCommandHandler implements CommandHandler {
    @Override
    public Object execute(CommandExecutionContext context) {
        // Builds a new dropdown reader context from the request's provider, passing null as the
        // second argument. It then maps each Space to its name, keeping the reader's order.
        // Stream.toList returns an unmodifiable list.
        return FoundryNamespaceReader.readSpaces(new MetadataReaderContext(context.getProvider(), null, MetadataReaderCall.DROPDOWN))
                .stream()
                .map(DbObject::getName)
                .toList();
    }
}
