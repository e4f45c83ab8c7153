/*
 * Names the extra node actions and their command strings.
 */
package com.quabevel.pro.platform.commonapi.dbtree.action;

/**
 * Actions a node offers beyond those of its category; each runs the platform's custom script
 * generation with its command.
 */
public enum NodeActionGroup {
    /**
     * The tag manager builds tag ids from constant names, such as "action:DROPPABLE", so renaming
     * a constant changes its tag id.
     */
    DROPPABLE("db-browser.tree.drop"),
    RENAMABLE("db-browser.tree.rename");

    private final String command;

    NodeActionGroup(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
