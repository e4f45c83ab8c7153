/*
 * Dispatches commands by key. Subclasses register handlers with addHandler, and execute looks up
 * the context's command key and delegates to the matching handler. A key with no registered
 * handler fails with the not-recognized message instead of returning null.
 */
package com.quabevel.pro.platform.commonapi.command.handler;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each command to the handler registered for its key.
 */
public abstract class AbstractCommandHandler implements CommandHandler {
    private final Map<String, CommandHandler> handlers = new HashMap<>();

    /**
     * A second registration under the same key replaces the first.
     */
    protected void addHandler(String commandKey, CommandHandler handler) {
        handlers.put(commandKey, handler);
    }

    @Override
    public Object execute(CommandExecutionContext context) throws Exception {
        CommandHandler handler = handlers.get(context.getCommandKey());
        if (handler == null) {
            throw new QuabevelRuntimeException(Messages.getCommandNotRecognizedMessage(context.getCommandKey()));
        }
        return handler.execute(context);
    }
}
