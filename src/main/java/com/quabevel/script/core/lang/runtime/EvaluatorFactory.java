/*
 * Creates a new evaluator bound to the given environment on every call; nothing is cached.
 */
package com.quabevel.script.core.lang.runtime;

import com.quabevel.script.api.LanguageEnvironment;

public class EvaluatorFactory {

    public Evaluator newEvaluator(LanguageEnvironment environment) {
        return new Evaluator(environment);
    }
}
