package com.dortaro.moca.segments.evaluation;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.segments.values.Value;

/**
 * Evaluation context of a segment: resolves the variables of a query against the current instance
 * and its logged-in user.
 */
public class Evaluator {

    private final Instance _instance;

    /**
     * Uses the SDK instance; throws (MOCAException) when the SDK is not initialized, so callers
     * build the evaluator inside their try block.
     */
    public Evaluator() {
        _instance = (Instance) MOCA.getInstance();
    }

    /**
     * Value of a symbol as resolved by {@link Instance#getSymbolValue(String)}: "user.<x>", "tags",
     * "tags.<name>" or an instance property. An absent symbol gives {@link Value#NULL}.
     */
    public Value getSymbolValue(String symbol) throws EvaluationException {
        return Value.create(_instance.getSymbolValue(symbol));
    }
}
