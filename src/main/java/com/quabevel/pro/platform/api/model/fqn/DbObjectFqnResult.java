/*
 * Ties a batch result to the FQN it answers.
 */
package com.quabevel.pro.platform.api.model.fqn;

/**
 * A result that belongs to one requested FQN.
 */
public interface DbObjectFqnResult {
    DbObjectFqn getFqn();
}
