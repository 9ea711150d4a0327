package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.ArithmeticOperator;
import com.dortaro.moca.segments.values.Value;

import java.util.List;

/**
 * Node of a segment query tree. Group and relational nodes evaluate to a boolean value,
 * arithmetic nodes to a number.
 */
public abstract class Node {

    public abstract Value evaluate(Evaluator evaluator) throws EvaluationException;

    /**
     * Applies the operator from left to right over the operands, which must all be numbers.
     */
    protected static Value fold(ArithmeticOperator op, List<Node> operands, Evaluator evaluator) throws EvaluationException {
        double result = operands.get(0).evaluate(evaluator).asNumber();
        for (int i = 1; i < operands.size(); i++) {
            result = op.apply(result, operands.get(i).evaluate(evaluator).asNumber());
        }
        return Value.of(result);
    }

    protected static String join(List<Node> nodes, String separator) {
        final StringBuilder sb = new StringBuilder();
        for (Node node : nodes) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(node);
        }
        return sb.toString();
    }
}
