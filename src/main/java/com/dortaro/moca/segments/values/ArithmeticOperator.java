package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

/**
 * Arithmetic on numbers, written as a key in the query, e.g. {"$add": [1, 2]}. Keys match as
 * written (case-sensitive).
 */
public enum ArithmeticOperator {
    Add("$add"),
    Subtract("$subtract"),
    Multiply("$multiply"),
    Divide("$divide");

    private final String _operator;

    ArithmeticOperator(String operator) {
        _operator = operator;
    }

    /**
     * The query key, e.g. "$add".
     */
    public String getOperator() {
        return _operator;
    }

    /**
     * Exact match on the query key; null if unknown.
     */
    public static ArithmeticOperator fromString(String str) {
        for (ArithmeticOperator op : values()) {
            if (op._operator.equals(str)) {
                return op;
            }
        }
        return null;
    }

    public double apply(double left, double right) throws EvaluationException {
        switch (this) {
        case Add:
            return left + right;
        case Subtract:
            return left - right;
        case Multiply:
            return left * right;
        case Divide:
            if (right == 0) {
                throw new EvaluationException("Division by zero");
            }
            return left / right;
        default:
            throw new EvaluationException("Unsupported operator '" + _operator + "'");
        }
    }
}
