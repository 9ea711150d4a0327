package com.dortaro.moca.utils;

import android.util.Base64;

import java.io.PrintStream;

/**
 * String helpers: capitalization, emptiness, indentation of printed dumps and the Base64 form of
 * stored binary records.
 */
public final class Strings {

    // prevent instantiations
    private Strings() {
    }

    /**
     * Upper-cases the first character only, e.g. "samsung" gives "Samsung". Null and "" are
     * returned as they are.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Capitalizes every word, e.g. "sony mobile" gives "Sony Mobile". Words are separated by
     * whitespace, which is kept as it is.
     */
    public static String capitalizeAll(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                sb.append(c);
            } else if (wordStart) {
                sb.append(Character.toUpperCase(c));
                wordStart = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Prints one space per indent level, without a line break.
     */
    public static void indent(PrintStream ps, int indent) {
        for (int i = 0; i < indent; i++) {
            ps.print(" ");
        }
    }

    /**
     * Single-line Base64, without line breaks. fromBase64 reverses it.
     */
    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text with or without line breaks. Throws IllegalArgumentException on bad
     * input.
     */
    public static byte[] fromBase64(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
