/*
 * A single-method contract that AbstractCommandHandler both implements and dispatches to by
 * command key.
 */
package com.quabevel.pro.platform.commonapi.command.handler;

/**
 * Runs a platform command, for example listing the databases for a drop-down.
 */
public interface CommandHandler {

    Object execute(CommandExecutionContext context) throws Exception;
}
