package com.dortaro.moca.segments.evaluation;

/**
 * Thrown when a value cannot be converted, or an expression cannot be evaluated, e.g. arithmetic on
 * a non-number or a division by zero.
 */
public class EvaluationException extends Exception {

    private static final long serialVersionUID = 5816410928703265390L;

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
