/*
 * Evaluates a "$any" group to a boolean Value, visiting the children in list order.
 */
package com.dortaro.moca.segments.expressions;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.values.Value;

import java.util.List;

/**
 * "$any" group. True when any child is true; stops at the first true child.
 */
public class OrNode extends Node {

    private final List<Node> _children;

    public OrNode(List<Node> children) {
        _children = children;
    }

    @Override
    public Value evaluate(Evaluator evaluator) throws EvaluationException {
        for (Node child : _children) {
            // asBoolean throws EvaluationException for a non-boolean child; children after the
            // first true one are never evaluated, so they cannot throw.
            if (child.evaluate(evaluator).asBoolean()) {
                return Value.TRUE;
            }
        }
        // An empty child list reaches this line, so it yields FALSE.
        return Value.FALSE;
    }

    @Override
    public String toString() {
        return "(" + join(_children, " OR ") + ")";
    }
}
