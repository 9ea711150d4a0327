/*
 * Turns a segment definition in JSON into a Segment whose condition is an expression tree, by
 * recursive descent. The public entry reads the segment's id, name and creation time and parses
 * the embedded query string. "$all" and "$any" keys become And and Or nodes, other keys become
 * comparisons of a named field, and operands become constants, value arrays or arithmetic nodes.
 * Every JSONException raised anywhere in the descent surfaces as a SegmentParseException. The
 * parser instance holds no fields, so a fresh one is used for each query.
 */
package com.dortaro.moca.segments;

import com.dortaro.moca.segments.evaluation.EvaluationException;
import com.dortaro.moca.segments.expressions.AndNode;
import com.dortaro.moca.segments.expressions.ConstantNode;
import com.dortaro.moca.segments.expressions.DivideNode;
import com.dortaro.moca.segments.expressions.Node;
import com.dortaro.moca.segments.expressions.OrNode;
import com.dortaro.moca.segments.expressions.ProductNode;
import com.dortaro.moca.segments.expressions.RelationalNode;
import com.dortaro.moca.segments.expressions.SubtractNode;
import com.dortaro.moca.segments.expressions.SumNode;
import com.dortaro.moca.segments.expressions.VariableNode;
import com.dortaro.moca.segments.values.ArithmeticOperator;
import com.dortaro.moca.segments.values.RelationalOperator;
import com.dortaro.moca.segments.values.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentParser {

    private static final String MOCA_SEGMENT_ID_KEY = "segmentId";
    private static final String MOCA_SEGMENT_CONFIG_KEY = "config";
    private static final String MOCA_SEGMENT_QUERY_KEY = "query";
    private static final String MOCA_SEGMENT_NAME_KEY = "name";
    private static final String MOCA_SEGMENT_CREATED_AT_KEY = "createdAt";
    /**
     * Logical operator keys; any other key inside a condition object is read as a field name.
     */
    private static final String ANY_OP = "$any";
    private static final String ALL_OP = "$all";

    private SegmentParser() {
    }

    /**
     * Parse segment JSON query tree.
     *
     * @return the parsed segment
     */
    public static Segment parseQuery(final JSONObject json) throws SegmentParseException {
        // The query is parsed before the id and name are checked, so a bad query is reported ahead
        // of a missing id or name. The id and creation time come from the outer object, while the
        // name and query come from "config".
        try {
            final JSONObject cfgObj = json.getJSONObject(MOCA_SEGMENT_CONFIG_KEY);
            if (cfgObj != null) {
                final Segment segment = parseQuery(cfgObj.getString(MOCA_SEGMENT_QUERY_KEY));
                final String id = json.getString(MOCA_SEGMENT_ID_KEY);
                if (id == null || id.trim().length() == 0) {
                    throw new JSONException("invalid place id");
                }
                segment.setId(id);
                final String name = cfgObj.getString(MOCA_SEGMENT_NAME_KEY);
                if (name == null || name.trim().length() == 0) {
                    throw new JSONException("invalid segment name");
                }
                segment.setName(name);
                segment.setCreatedAt(json.getLong(MOCA_SEGMENT_CREATED_AT_KEY));
                return segment;
            }
            throw new JSONException("invalid segment config");
        }
        catch (final JSONException e) {
            throw new SegmentParseException("Invalid JSON syntax", e);
        }
    }

    /**
     * Parse segment JSON query tree.
     *
     * @return the parsed segment
     */
    private static Segment parseQuery(final String query) throws SegmentParseException {
        try {
            final JSONObject queryObject = new JSONObject(query);
            // The root must have exactly one key, and it must be "$all" or "$any": parseNode
            // returns null for any other key, which leads to the invalid expression error.
            if (queryObject.length() == 1) {
                final Node node = new SegmentParser().parseNode(queryObject, queryObject.keys().next().toString());
                if (node != null) {
                    return new Segment(node);
                }

                throw new SegmentParseException("Invalid expression '" + queryObject.keys().next() + "'");
            }

            throw new SegmentParseException("Expected one element at query root");
        }
        catch (final JSONException e) {
            throw new SegmentParseException("Invalid JSON syntax", e);
        }
    }

    /**
     * Returns null, rather than throwing, when the key is not a logical operator or its value is
     * neither array nor object, so callers can fall back to reading it as a field comparison.
     */
    private Node parseNode(final JSONObject parent, final String nodeName) throws SegmentParseException, JSONException {
        final Object node = parent.get(nodeName);
        switch (nodeName) {
        case ALL_OP:
            if (node instanceof JSONArray) {
                return new AndNode(parseNonEmptyArray((JSONArray) node));
            }

            if (node instanceof JSONObject) {
                final JSONObject obj = (JSONObject) node;
                // A single-key object is returned as its own child node with no And wrapper, since
                // a one-element conjunction means the same thing. An empty object reaches
                // parseMultiObject and is rejected there.
                return obj.length() == 1 ? parseObject(obj) : new AndNode(parseMultiObject(obj));
            }
            break;
        case ANY_OP:
            if (node instanceof JSONArray) {
                return new OrNode(parseNonEmptyArray((JSONArray) node));
            }

            if (node instanceof JSONObject) {
                final JSONObject obj = (JSONObject) node;
                return obj.length() == 1 ? parseObject(obj) : new OrNode(parseMultiObject(obj));
            }
            break;
        }

        return null;
    }

    /**
     * Each element must be a JSON object with exactly one key; parseObject rejects any other
     * element, so a two-condition element must be wrapped in its own "$all".
     */
    private List<Node> parseNonEmptyArray(final JSONArray array) throws SegmentParseException, JSONException {
        final int length = array.length();
        if (length != 0) {
            final List<Node> nodes = new ArrayList<Node>(length);
            for (int i = 0; i < length; i++) {
                nodes.add(parseObject(array.getJSONObject(i)));
            }

            return nodes;
        }

        throw new SegmentParseException("Expected non empty expression");
    }

    /**
     * Each key is either a nested logical operator or a field comparison, so {"age": 30, "$any":
     * [...]} yields an equality node and an Or node, in the order the keys iterate.
     */
    private List<Node> parseMultiObject(final JSONObject obj) throws SegmentParseException, JSONException {
        final int length = obj.length();
        if (length != 0) {
            final List<Node> nodes = new ArrayList<Node>(length);
            final Iterator<?> iter = obj.keys();
            while (iter.hasNext()) {
                final Object key = iter.next();
                Node node = parseNode(obj, key.toString());
                if (node == null) {
                    node = parseBExpr(obj, key.toString());
                }

                nodes.add(node);
            }

            return nodes;
        }

        throw new SegmentParseException("Expected non empty expression");
    }

    /**
     * Handles a one-key object that may hold either a nested logical operator or a single field
     * comparison.
     */
    private Node parseObject(final JSONObject obj) throws SegmentParseException, JSONException {
        if (obj.length() == 1) {
            final String nodeName = obj.keys().next().toString();
            Node node = parseNode(obj, nodeName);
            if (node == null) {
                node = parseBExpr(obj, nodeName);
            }

            return node;
        }

        throw new SegmentParseException("Expected property expression");
    }

    /**
     * The field name is validated before the value is read. A plain value means equality, so
     * {"age": 30} gives age Equals 30. An object value must hold exactly one key, the operator,
     * whose value is the operand, and that operand may itself be an arithmetic object.
     */
    private Node parseBExpr(final JSONObject obj, final String fieldName) throws SegmentParseException, JSONException {
        final Node field = parseIdentifier(fieldName);
        final Object value = obj.get(fieldName);
        Node node;
        if (value instanceof JSONObject) {
            final JSONObject propertyExpr = obj.getJSONObject(fieldName);
            if (propertyExpr.length() == 1) {
                final String relOpStr = propertyExpr.keys().next().toString();
                // The operand goes through parseExpr, so a nested object here is read as
                // arithmetic, not as another comparison.
                node = new RelationalNode(field, parseRelOp(relOpStr), parseExpr(propertyExpr.get(relOpStr)));
            }
            else {
                throw new SegmentParseException("Expected relational operator for '" + fieldName + "'");
            }
        }
        else {
            // Arrays also land here, so a field set to an array is compared for equality against
            // the whole value array.
            node = new RelationalNode(field, RelationalOperator.Equals, parseExpr(value));
        }

        return node;
    }

    /**
     * Accepts names that start with a letter or underscore and continue with letters, digits, '_',
     * '.' or '-', with no two dots in a row and no trailing dot. "user.age" passes, while "a..b",
     * "a." and "1a" are rejected. A one-character name such as "x" passes because last keeps its
     * initial space.
     */
    private Node parseIdentifier(final String identString) throws SegmentParseException {
        final int len = identString.length();
        if (len != 0) {
            char c = identString.charAt(0);
            if (!Character.isLetter(c) && c != '_') {
                throw new SegmentParseException("Invalid identifier '" + identString + "'");
            }

            char last = ' ';
            for (int i = 1; i < len; i++) {
                c = identString.charAt(i);
                if (Character.isDigit(c) || Character.isLetter(c) || c == '_' || c == '.' || c == '-') {
                    if (last == '.' && c == '.') {
                        throw new SegmentParseException("Invalid identifier '" + identString + "'");
                    }

                    last = c;
                }
                else {
                    throw new SegmentParseException("Invalid identifier '" + identString + "'");
                }
            }

            if (last != '.') {
                return new VariableNode(identString);
            }

            throw new SegmentParseException("Invalid identifier '" + identString + "'");
        }

        throw new SegmentParseException("Invalid identifier '" + identString + "'");
    }

    private RelationalOperator parseRelOp(final String relOpStr) throws SegmentParseException {
        // The operator text is lowercased before lookup, so spellings that differ only in case
        // resolve to the same operator.
        final RelationalOperator op = RelationalOperator.fromString(relOpStr.toLowerCase());
        if (op != null) {
            return op;
        }

        throw new SegmentParseException("Unsupported operator '" + relOpStr + "'");
    }

    /**
     * Picks the operand form by JSON type: array gives a constant array, object gives arithmetic,
     * anything else a single constant. Value creation failures are rethrown with the offending
     * fragment in the message.
     */
    private Node parseExpr(final Object obj) throws SegmentParseException, JSONException {
        Node node;
        try {
            node = obj instanceof JSONArray ? parseValueArray((JSONArray) obj) : (obj instanceof JSONObject ? parseArithExpr((JSONObject) obj) : new ConstantNode(Value.create(obj)));
        }
        catch (final EvaluationException e) {
            throw new SegmentParseException("Could not parse expression '" + obj + "'", e);
        }

        return node;
    }

    /**
     * Elements become values directly through Value.create, so an object inside a value array is
     * not parsed as arithmetic.
     */
    private Node parseValueArray(final JSONArray arr) throws SegmentParseException, EvaluationException, JSONException {
        if (arr.length() == 0) {
            throw new SegmentParseException("Value array must not be empty");
        }

        final Value[] vArr = new Value[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            vArr[i] = Value.create(arr.get(i));
        }

        return new ConstantNode(Value.create(vArr));
    }

    private Node parseArithExpr(final JSONObject obj) throws SegmentParseException, JSONException {
        if (obj.length() == 0) {
            throw new SegmentParseException("Expected operator in arithmetic expression");
        }

        // After the empty check this only admits exactly one key. Unlike relational operators, the
        // key is looked up without lowercasing.
        if (obj.length() <= 1) {
            final String operator = obj.keys().next().toString();
            final ArithmeticOperator aop = ArithmeticOperator.fromString(operator);
            if (aop != null) {
                switch (aop) {
                case Add:
                    return parseAddExpr(obj);
                case Subtract:
                    return parseSubtractExpr(obj);
                case Multiply:
                    return parseProductExpr(obj);
                case Divide:
                    return parseDivideExpr(obj);
                // Reached only by operator values that have no parse method listed above.
                default:
                    throw new SegmentParseException("Unsupported arithmetic operator '" + operator + "'");
                }
            }

            throw new SegmentParseException("Expected arithmetic operator but found '" + operator + "'");
        }

        throw new SegmentParseException("Expected single operator in arithmetic expression but found many");
    }

    private Node parseAddExpr(final JSONObject obj) throws SegmentParseException, JSONException {
        // getJSONArray throws when the operand is not an array; that JSONException travels up and
        // is reported as invalid JSON syntax by parseQuery.
        final JSONArray args = obj.getJSONArray(ArithmeticOperator.Add.getOperator());
        // Addition takes one or more operands, so {"op": [5]} is accepted as a one-term sum.
        if (args.length() >= 1) {
            return new SumNode(parseChildren(args));
        }

        throw new SegmentParseException("Expected at least one addition operand");
    }

    private Node parseSubtractExpr(final JSONObject obj) throws SegmentParseException, JSONException {
        final JSONArray args = obj.getJSONArray(ArithmeticOperator.Subtract.getOperator());
        // Subtraction needs exactly two operands, so three or one are rejected rather than
        // chained.
        if (args.length() == 2) {
            return new SubtractNode(parseChildren(args));
        }

        throw new SegmentParseException("Expected two substract operands");
    }

    private Node parseProductExpr(final JSONObject obj) throws SegmentParseException, JSONException {
        final JSONArray args = obj.getJSONArray(ArithmeticOperator.Multiply.getOperator());
        // Like addition, multiplication takes one or more operands.
        if (args.length() >= 1) {
            return new ProductNode(parseChildren(args));
        }

        throw new SegmentParseException("Expected at least one multiplier operand");
    }

    private Node parseDivideExpr(final JSONObject obj) throws SegmentParseException, JSONException {
        final JSONArray args = obj.getJSONArray(ArithmeticOperator.Divide.getOperator());
        // Division, like subtraction, needs exactly two operands.
        if (args.length() == 2) {
            return new DivideNode(parseChildren(args));
        }

        throw new SegmentParseException("Expected two divide operands");
    }

    /**
     * Each operand goes back through parseExpr, so operands may be constants, value arrays or
     * further nested arithmetic; the list keeps the JSON array's order.
     */
    private List<Node> parseChildren(final JSONArray args) throws SegmentParseException, JSONException {
        final List<Node> children = new ArrayList<Node>(args.length());
        for (int i = 0; i < args.length(); i++) {
            children.add(parseExpr(args.get(i)));
        }

        return children;
    }
}
