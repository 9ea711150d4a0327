package com.dortaro.moca.segments;

/**
 * Thrown by {@link SegmentParser} when segment JSON or its query cannot be turned into a Node tree.
 */
public class SegmentParseException extends Exception {

    private static final long serialVersionUID = -4130236475861523447L;

    public SegmentParseException(String message) {
        super(message);
    }

    public SegmentParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
