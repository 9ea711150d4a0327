/*
 * Compares the value of a field node with the value of an expression node and wraps the boolean
 * result as a Value.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.RelationalOperator;
import com.dortaro.moca.segments.values.Value;

/**
 * Comparison of a field with an expression, e.g. session $gte 3.
 */
public class RelationalNode extends Node {

    private final Node _field;
    private final RelationalOperator _operator;
    private final Node _expression;

    public RelationalNode(Node field, RelationalOperator operator, Node expression) {
        _field = field;
        _operator = operator;
        _expression = expression;
    }

    @Override
    public Value evaluate(Evaluator evaluator) throws EvaluationException {
        // Both sides are evaluated, the field first, before the operator runs; ordering operators
        // give false for a pair that cannot be ordered, such as a number and a string.
        return Value.of(_operator.evaluate(_field.evaluate(evaluator), _expression.evaluate(evaluator)));
    }

    @Override
    public String toString() {
        return _field + " " + _operator.getOperator() + " " + _expression;
    }
}
