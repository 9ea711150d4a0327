package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

/**
 * Comparison of a query field with an expression, written as a lower-case key in the query,
 * e.g. {"session": {"$gte": 3}}. A field given a plain value means {@link #Equals}.
 */
public enum RelationalOperator {
    /** Equal values; a scalar also matches an array holding it, two arrays match as sets. */
    Equals("$eq"),
    NotEquals("$ne"),
    /** Ordering of two numbers or two strings; any other pair does not match. */
    GreaterThan("$gt"),
    GreaterThanOrEquals("$gte"),
    LessThan("$lt"),
    LessThanOrEquals("$lte"),
    /** The field, or any element of an array field, is one of the given values. */
    In("$in"),
    NotIn("$nin"),
    /** {"$exists": true} matches a field that has a value, false one that has none. */
    Exists("$exists");

    private final String _operator;

    RelationalOperator(String operator) {
        _operator = operator;
    }

    /**
     * The query key, e.g. "$gte".
     */
    public String getOperator() {
        return _operator;
    }

    /**
     * Exact match on the query key; null if unknown.
     */
    public static RelationalOperator fromString(String str) {
        for (RelationalOperator op : values()) {
            if (op._operator.equals(str)) {
                return op;
            }
        }
        return null;
    }

    public boolean evaluate(Value left, Value right) throws EvaluationException {
        final Integer order;
        switch (this) {
        case Equals:
            return left.matches(right);
        case NotEquals:
            return !left.matches(right);
        case In:
            return left.isIn(right);
        case NotIn:
            return !left.isIn(right);
        case Exists:
            return right.asBoolean() != left.isNull();
        case GreaterThan:
            order = left.compareWith(right);
            return order != null && order > 0;
        case GreaterThanOrEquals:
            order = left.compareWith(right);
            return order != null && order >= 0;
        case LessThan:
            order = left.compareWith(right);
            return order != null && order < 0;
        case LessThanOrEquals:
            order = left.compareWith(right);
            return order != null && order <= 0;
        default:
            throw new EvaluationException("Unsupported operator '" + _operator + "'");
        }
    }
}
