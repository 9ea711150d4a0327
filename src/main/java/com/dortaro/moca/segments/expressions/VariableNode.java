package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.Value;

/**
 * Query field, resolved by the evaluator: "user.<x>", "tags", "tags.<name>" or an instance
 * property.
 */
public class VariableNode extends Node {

    private final String _name;

    public VariableNode(String name) {
        _name = name;
    }

    @Override
    public Value evaluate(Evaluator evaluator) throws EvaluationException {
        return evaluator.getSymbolValue(_name);
    }

    @Override
    public String toString() {
        return _name;
    }
}
