/*
 * Subtracts the operand values from left to right through Node.fold: 10, 3, 2 gives 10 - 3 = 7,
 * then 7 - 2 = 5.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.ArithmeticOperator;
import com.dortaro.moca.segments.values.Value;

import java.util.List;

/**
 * First operand minus the second.
 */
public class SubtractNode extends Node {

    private final List<Node> _operands;

    public SubtractNode(List<Node> operands) {
        _operands = operands;
    }

    @Override
    public Value evaluate(Evaluator evaluator) throws EvaluationException {
        // Every operand must evaluate to a number, or asNumber throws EvaluationException; a
        // single operand comes back as itself.
        return fold(ArithmeticOperator.Subtract, _operands, evaluator);
    }

    @Override
    public String toString() {
        return ArithmeticOperator.Subtract.getOperator() + "(" + join(_operands, ", ") + ")";
    }
}
