/*
 * Divides the operand values from left to right through Node.fold: 12, 3, 2 gives 12 / 3 = 4, then
 * 4 / 2 = 2.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.ArithmeticOperator;
import com.dortaro.moca.segments.values.Value;

import java.util.List;

/**
 * First operand divided by the second; dividing by zero throws.
 */
public class DivideNode extends Node {

    private final List<Node> _operands;

    public DivideNode(List<Node> operands) {
        _operands = operands;
    }

    @Override
    public Value evaluate(Evaluator evaluator) throws EvaluationException {
        // A zero among the later operands throws EvaluationException from
        // ArithmeticOperator.apply; a zero first operand just gives 0.
        return fold(ArithmeticOperator.Divide, _operands, evaluator);
    }

    @Override
    public String toString() {
        return ArithmeticOperator.Divide.getOperator() + "(" + join(_operands, ", ") + ")";
    }
}
