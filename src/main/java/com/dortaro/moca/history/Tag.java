package com.dortaro.moca.history;

import android.support.annotation.Nullable;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.utils.logger.MLog;

import org.json.JSONObject;

/**
 * A named numeric tag. Local tags count (inc) or follow 'operator value' updates; cloud tags
 * arrive as JSON from tag sync. Stored in a collection as the container from serialize().
 */
public class Tag implements MOCATag {
    private static final String NAME_KEY = "name";
    private static final String VALUE_KEY = "value";

    private final String _name;
    private double _value;

    Tag(String name) {
        _name = name;
        _value = 0;
    }

    /**
     * Restores a tag from its stored container (see serialize).
     */
    public Tag(PropertyContainer pc) {
        _name = pc.getStringProperty(NAME_KEY);
        final Double value = pc.getDoubleProperty(VALUE_KEY);
        _value = value != null ? value : 0;
    }

    /**
     * Builds a tag from a tag sync item {"name": string, "value": number}. A missing value reads
     * as 1 (the tag is set). Returns null when the name is missing or empty.
     */
    @Nullable
    public static Tag createFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        final String name = json.optString(NAME_KEY, null);
        if (name == null || name.trim().length() == 0) {
            MLog.w("Ignoring tag without name: " + json);
            return null;
        }
        final Tag tag = new Tag(name);
        tag._value = json.optDouble(VALUE_KEY, 1.0);
        if (Double.isNaN(tag._value) || Double.isInfinite(tag._value)) {
            MLog.w("Ignoring tag with invalid value: " + json);
            return null;
        }
        return tag;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public synchronized double getValue() {
        return _value;
    }

    /**
     * Adds one to the value.
     */
    public synchronized void inc() {
        _value += 1;
    }

    /**
     * Applies an expression 'operator value', where operator is one of + - * / =, e.g. "+2",
     * "- 1", "=5". A bare number sets the value. Returns false and leaves the value unchanged for
     * an invalid expression or a division by zero.
     */
    public synchronized boolean updateValue(String expr) {
        if (expr == null) {
            return false;
        }
        final String text = expr.trim();
        if (text.length() == 0) {
            return false;
        }
        char op = text.charAt(0);
        String operand = text.substring(1).trim();
        if ("+-*/=".indexOf(op) < 0) {
            op = '=';
            operand = text;
        }
        final double arg;
        try {
            arg = Double.parseDouble(operand);
        } catch (NumberFormatException e) {
            return false;
        }
        if (Double.isNaN(arg) || Double.isInfinite(arg)) {
            return false;
        }
        double result;
        switch (op) {
            case '+': result = _value + arg; break;
            case '-': result = _value - arg; break;
            case '*': result = _value * arg; break;
            case '/':
                if (arg == 0) {
                    return false;
                }
                result = _value / arg;
                break;
            default: result = arg; break;
        }
        _value = result;
        return true;
    }

    /**
     * The tag as a container: name and value.
     */
    public synchronized PropertyContainer serialize() {
        final PropertyContainer pc = new PropertyContainer(2);
        pc.setProperty(NAME_KEY, _name);
        pc.setProperty(VALUE_KEY, _value);
        return pc;
    }

    @Override
    public synchronized String toString() {
        return _name + " = " + _value;
    }
}
