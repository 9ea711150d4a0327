/*
 * Adds the operand values from left to right through Node.fold: 1, 2, 3 gives 1 + 2 = 3, then 3 +
 * 3 = 6.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.ArithmeticOperator;
import com.dortaro.moca.segments.values.Value;

import java.util.List;

/**
 * Sum of one or more operands.
 */
public class SumNode extends Node {

    private final List<Node> _operands;

    public SumNode(List<Node> operands) {
        _operands = operands;
    }

    @Override
    public Value evaluate(Evaluator evaluator) throws EvaluationException {
        // Numbers are held as doubles, so 1 and 1.0 add the same; a non-number operand throws
        // EvaluationException from asNumber.
        return fold(ArithmeticOperator.Add, _operands, evaluator);
    }

    @Override
    public String toString() {
        return ArithmeticOperator.Add.getOperator() + "(" + join(_operands, ", ") + ")";
    }
}
