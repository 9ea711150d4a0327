package com.dortaro.moca.segments.values;

import com.dortaro.moca.segments.evaluation.EvaluationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Typed value of a segment expression: null, boolean, number, string, or an array of those.
 * Numbers are held as doubles, so 3 (Integer), 3L (Long) and 3.0 (Double) are equal.
 */
public class Value {

    private enum Kind { Nil, Bool, Num, Text, Array }

    public static final Value NULL = new Value(Kind.Nil, null);
    public static final Value TRUE = new Value(Kind.Bool, Boolean.TRUE);
    public static final Value FALSE = new Value(Kind.Bool, Boolean.FALSE);

    private final Kind _kind;
    /** null, Boolean, Double, String or Value[] according to the kind. */
    private final Object _value;

    private Value(Kind kind, Object value) {
        _kind = kind;
        _value = value;
    }

    /**
     * Converts a JSON scalar (JSONObject.NULL included) or a symbol value: null, Boolean, Number,
     * String, or an array or collection of those (e.g. the tag name set). Maps, JSON objects and
     * nested arrays are not supported.
     */
    public static Value create(Object obj) throws EvaluationException {
        if (obj instanceof Value[]) {
            return create((Value[]) obj);
        }
        if (obj instanceof Object[]) {
            return createArray(Arrays.asList((Object[]) obj));
        }
        if (obj instanceof Collection) {
            return createArray((Collection<?>) obj);
        }
        return createScalar(obj);
    }

    public static Value create(Value[] values) {
        return new Value(Kind.Array, values.clone());
    }

    public static Value of(boolean b) {
        return b ? TRUE : FALSE;
    }

    public static Value of(double d) {
        return new Value(Kind.Num, d);
    }

    private static Value createArray(Collection<?> objects) throws EvaluationException {
        final List<Value> values = new ArrayList<Value>(objects.size());
        for (Object o : objects) {
            values.add(createScalar(o));
        }
        return new Value(Kind.Array, values.toArray(new Value[values.size()]));
    }

    private static Value createScalar(Object obj) throws EvaluationException {
        if (obj == null || obj == JSONObject.NULL) {
            return NULL;
        }
        if (obj instanceof Boolean) {
            return of((Boolean) obj);
        }
        if (obj instanceof Number) {
            return of(((Number) obj).doubleValue());
        }
        if (obj instanceof String) {
            return new Value(Kind.Text, obj);
        }
        throw new EvaluationException("Unsupported value type " + obj.getClass().getSimpleName());
    }

    public boolean isNull() {
        return _kind == Kind.Nil;
    }

    public boolean isArray() {
        return _kind == Kind.Array;
    }

    public boolean asBoolean() throws EvaluationException {
        if (_kind != Kind.Bool) {
            throw new EvaluationException("Expected a boolean but found " + this);
        }
        return (Boolean) _value;
    }

    public double asNumber() throws EvaluationException {
        if (_kind != Kind.Num) {
            throw new EvaluationException("Expected a number but found " + this);
        }
        return (Double) _value;
    }

    /**
     * Equality of a query: a scalar matches an array holding it (either side), two arrays match
     * when they hold the same elements in any order, otherwise the values must be equal.
     */
    boolean matches(Value other) {
        if (isArray() && other.isArray()) {
            return containsAll(other) && other.containsAll(this);
        }
        if (isArray()) {
            return contains(other);
        }
        return other.isArray() ? other.contains(this) : equals(other);
    }

    /**
     * Membership: this value, or any element of this array, is in the other array (or equals the
     * other scalar).
     */
    boolean isIn(Value other) {
        if (isArray()) {
            for (Value v : (Value[]) _value) {
                if (v.isIn(other)) {
                    return true;
                }
            }
            return false;
        }
        return other.isArray() ? other.contains(this) : equals(other);
    }

    /**
     * Orders two numbers or two strings; null when the values cannot be ordered (null, boolean,
     * array or different kinds).
     */
    Integer compareWith(Value other) {
        if (_kind == other._kind) {
            if (_kind == Kind.Num) {
                return Double.compare((Double) _value, (Double) other._value);
            }
            if (_kind == Kind.Text) {
                return ((String) _value).compareTo((String) other._value);
            }
        }
        return null;
    }

    private boolean contains(Value element) {
        return Arrays.asList((Value[]) _value).contains(element);
    }

    private boolean containsAll(Value array) {
        return Arrays.asList((Value[]) _value).containsAll(Arrays.asList((Value[]) array._value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Value)) {
            return false;
        }
        final Value other = (Value) o;
        if (_kind != other._kind) {
            return false;
        }
        if (isArray()) {
            return Arrays.equals((Value[]) _value, (Value[]) other._value);
        }
        return _value == null ? other._value == null : _value.equals(other._value);
    }

    @Override
    public int hashCode() {
        if (isArray()) {
            return Arrays.hashCode((Value[]) _value);
        }
        return _value == null ? 0 : _value.hashCode();
    }

    @Override
    public String toString() {
        switch (_kind) {
        case Nil:
            return "null";
        case Text:
            return JSONObject.quote((String) _value);
        case Num:
            final double d = (Double) _value;
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
        case Array:
            return Arrays.toString((Value[]) _value);
        default:
            return String.valueOf(_value);
        }
    }
}
