package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.Value;

/**
 * Literal of a query: a scalar or an array of scalars.
 */
public class ConstantNode extends Node {

    private final Value _value;

    public ConstantNode(Value value) {
        _value = value;
    }

    @Override
    public Value evaluate(Evaluator evaluator) {
        return _value;
    }

    @Override
    public String toString() {
        return _value.toString();
    }
}
