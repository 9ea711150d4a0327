package com.dortaro.moca.utils;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.BufferUnpacker;

/**
 * The class is responsible for encoding properties into a MessagePack binary blob
 * and for converting the blob to and from a Base64 text representation.
 */

public class PropertyCodec {

    /**
     * Encode object in Base64 representation.
     * @param object Object to encode.
     * @return Object in Base64
     */
    public static String encodeObject(Object object) throws IOException {
        Value valueToEncode = objectToValue(object);
        byte[] byteRepresentation = encodeValue(valueToEncode);
        // DEFAULT wraps the output with line breaks; decodeObject also uses DEFAULT, which accepts
        // them.
        return Base64.encodeToString(byteRepresentation, Base64.DEFAULT);
    }

    /**
     * Decode object from Base64 representation
     * @param base64Object Object Base64 representation
     * @return Object
     */
    public static Object decodeObject(String base64Object) throws IOException {
        // A null string yields null directly, without going through a nil Value.
        if (base64Object == null) {
            return null;
        }
        byte[] decodedBArray = Base64.decode(base64Object, Base64.DEFAULT);
        Value decodedValue = decodeValue(decodedBArray);
        return valueToObject(decodedValue);
    }

    /**
     * Encode the value into byte array.
     * @param value The value to encode
     * @return The byte[] array
     */
    public static byte[] encodeValue(Value value) throws IOException {
        MessagePack messagePack = new MessagePack();
        BufferPacker packer = messagePack.createBufferPacker();
        packer.write(value);
        return packer.toByteArray();
    }

    /**
     * Decode the value from byte array.
     * @param byteArray The byte array to decode the value from
     * @return The Value
     */
    public static Value decodeValue(byte[] byteArray) throws IOException {
        // If the byte array is null, decode a nil value
        if (byteArray == null) {
            // Null bytes become a nil Value, which valueToObject maps back to null.
            return objectToValue(null);
        }
        MessagePack messagePack = new MessagePack();
        BufferUnpacker unpacker = messagePack.createBufferUnpacker(byteArray);
        // Only the first encoded value is read.
        return unpacker.readValue();
    }

    /**
     * Converts any object to an MPValue
     * @param object The object to convert to MPValue
     * @return The MPValue representation.
     */
    public static Value objectToValue(@Nullable Object object) {
        if (object == null) {
            return ValueFactory.createNilValue();
        } else if (String.class.isInstance(object)) {
            String strValue = (String) object;
            return ValueFactory.createRawValue(strValue);
        } else if (Integer.class.isInstance(object)) {
            Integer intValue = (Integer) object;
            return ValueFactory.createIntegerValue(intValue.intValue());
        } else if (Long.class.isInstance(object)) {
            Long longValue = (Long) object;
            return ValueFactory.createIntegerValue(longValue.longValue());
        } else if (Boolean.class.isInstance(object)) {
            Boolean boolValue = (Boolean) object;
            return ValueFactory.createBooleanValue(boolValue.booleanValue());
        } else if (Float.class.isInstance(object)) {
            Float floatValue = (Float) object;
            return ValueFactory.createFloatValue(floatValue.floatValue());
        } else if (Double.class.isInstance(object)) {
            Double doubleValue = (Double) object;
            return ValueFactory.createFloatValue(doubleValue.doubleValue());
        } else if (object.getClass().isArray()) {
            // Only arrays of reference types pass this cast; a primitive array such as int[]
            // throws ClassCastException here. Elements are converted recursively, so arrays may
            // hold maps and other arrays.
            Object[] objectArray = (Object[])object;
            return objectToArray(objectArray);
        } else if (PropertyType.isMap(object)) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> mapValue = (Map) object;
            return objectToMap(mapValue);
        } else if (object instanceof Value) {
            // Finally, we have to test that the Value is a Value object.
            return (Value) object;
        }
        // Any type not matched above is rejected, including inside a map or an array, which aborts
        // the whole conversion.
        throw new IllegalArgumentException("Unsupported property type " + object.getClass().getSimpleName());
    }

    /**
     * Converts MPValue to object
     * @param value The value to convert to object.
     * @return The object value.
     */
    public static Object valueToObject(Value value) {
        Object objValue;
        // A null Value reference is treated the same as nil.
        if (value == null || value.isNilValue()) {
            objValue = null;
        } else if (value.isRawValue()) {
            objValue = value.asRawValue().getString();
        } else if (value.isIntegerValue()) {
            // Every MessagePack integer decodes as a Long, so an Integer round-trips as a Long,
            // e.g. 5 comes back as 5L; callers must not cast the result to Integer.
            objValue = value.asIntegerValue().getLong();
        } else if (value.isBooleanValue()) {
            objValue = value.asBooleanValue().getBoolean();
        } else if (value.isFloatValue()) {
            objValue = value.asFloatValue().getDouble();
        } else if (value.isMapValue()) {
            objValue = mapToObject(value.asMapValue());
        } else if (value.isArrayValue()) {
            objValue = arrayToObject(value.asArrayValue());
        } else {
            // Any value kind not handled above is rejected.
            throw new UnsupportedOperationException();
        }
        return objValue;
    }

    /**
     * Converts map to MPValue
     * @param mapValue The map to convert
     * @return The MPValue representation
     * @param <K> Key
     * @param <V> Value
     */
    public static <K,V> MapValue objectToMap(Map<K,V> mapValue) {
        // MessagePack maps are built from one flat array of alternating key and value slots, so a
        // map of 3 entries needs 6 slots, with keys at the even indices.
        Value [] kvValues = new Value[mapValue.size() * 2];
        int k = 0;
        for (Map.Entry<K, V> entry : mapValue.entrySet()) {
            Value key = objectToValue(entry.getKey());
            Value value = objectToValue(entry.getValue());
            kvValues[k++] = key;
            kvValues[k++] = value;
        }
        return ValueFactory.createMapValue(kvValues);
    }

    /**
     * Converts MPValue to map
     * @param propValue MPValue to convert
     * @param <K> Key
     * @param <V> Value
     * @return Map
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapToObject(MapValue propValue) {
        Value[] kvElements = propValue.getKeyValueArray();
        // Capacity is the slot count, twice the number of entries.
        Map<K, V> map = new HashMap<>(kvElements.length);
        // The counter advances by two inside the body, one key and one value per pass; if two
        // decoded keys are equal, put keeps the later value.
        for (int k = 0; k < kvElements.length;) {
            K key = (K) valueToObject(kvElements[k++]);
            V value = (V) valueToObject(kvElements[k++]);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts MPArray to native array.
     * @param propValue The MPValue to convert
     * @return The array
     */
    private static Object[] arrayToObject(ArrayValue propValue) {
        Value [] mpValueArray = propValue.getElementArray();
        Object[] objArray = new Object[mpValueArray.length];
        for (int k = 0; k < mpValueArray.length; k++) {
            objArray[k] = valueToObject(mpValueArray[k]);
        }
        return objArray;
    }

    /**
     * Converts native array to MPValue.
     * @param objArray Native array to convert.
     * @return MPValue representation
     */
    private static ArrayValue objectToArray(Object[] objArray) {
        assert objArray.getClass().isArray();
        Value[] elemValues = new Value[objArray.length];
        for (int k = 0; k < objArray.length; k++) {
            elemValues[k] = objectToValue(objArray[k]);
        }
        return ValueFactory.createArrayValue(elemValues);
    }

}
