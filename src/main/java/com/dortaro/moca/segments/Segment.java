package com.dortaro.moca.segments;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.segments.expressions.Node;

import java.io.PrintStream;

/**
 * A named segment of the proximity data: the query tree built by {@link SegmentParser}.
 */
public class Segment {

    private final Node _root;
    private String _id;
    private String _name;
    private long _createdAt;

    public Segment(Node root) {
        _root = root;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setCreatedAt(long createdAt) {
        _createdAt = createdAt;
    }

    /**
     * True when the instance and user match the query. Throws when a value cannot be evaluated,
     * e.g. a property holding a map, or arithmetic on a non-number.
     */
    public boolean evaluate(Evaluator evaluator) throws EvaluationException {
        return _root.evaluate(evaluator).asBoolean();
    }

    public void print(PrintStream ps, int indent) {
        for (int i = 0; i < indent; i++) {
            ps.print(' ');
        }
        ps.println("Segment " + _id + " '" + _name + "' (createdAt " + _createdAt + "): " + _root);
    }
}
