/*
 * Holds JSON values for the native core and writes them as compact JSON text. The base class
 * answers asDict, asString and getLong with null or a NumberFormatException, and each subclass
 * overrides only the view it supports. Dict.put and Array.add take any Json, so values nest, and
 * each toString writes its children through their own toString.
 */
package cz.dorvezo.ali;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A JSON value: a text, a number, a Dict or an Array. toString() gives its JSON text.
 */
public abstract class Json {

    /**
     * Returns this value as a dict, or null when it is none.
     */
    public Dict asDict() {
        return null;
    }

    /**
     * Returns this value as text, or null when it is none.
     */
    public String asString() {
        return null;
    }

    /**
     * Returns this value as a long; a number held as text reads as its long.
     */
    public long getLong() {
        throw new NumberFormatException("Not a number: " + this);
    }

    private static final class Value extends Json {
        private final Object mValue;

        Value(Object value) {
            mValue = value;
        }

        @Override
        public String asString() {
            return mValue instanceof String ? (String) mValue : null;
        }

        @Override
        public long getLong() {
            // Only a String or a Long reaches a Value. A Long is returned as is; text is parsed,
            // so "42" gives 42, while "4x" or a null text throws NumberFormatException.
            return mValue instanceof Long ? (Long) mValue : Long.parseLong((String) mValue);
        }

        @Override
        public String toString() {
            // A Long, or a null put as text, is written bare, so a null text comes out as the JSON
            // literal null.
            if (!(mValue instanceof String)) {
                return String.valueOf(mValue);
            }
            StringBuilder b = new StringBuilder("\"");
            for (char ch : ((String) mValue).toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    b.append('\\').append(ch);
                } else if (ch < 0x20) {
                    b.append(String.format("\\u%04x", (int) ch));
                } else {
                    b.append(ch);
                }
            }
            return b.append('"').toString();
        }
    }

    public static final class Dict extends Json {
        /**
         * Insertion order is kept. Putting a key again replaces its value but keeps the key's
         * first place.
         */
        private final Map<String, Json> mItems = new LinkedHashMap<>();

        public void put(String key, String value) {
            mItems.put(key, new Value(value));
        }

        public void put(String key, long value) {
            mItems.put(key, new Value(value));
        }

        public void put(String key, Json value) {
            mItems.put(key, value);
        }

        public Json get(String key) {
            return mItems.get(key);
        }

        public boolean containsKey(String key) {
            return mItems.containsKey(key);
        }

        @Override
        public Dict asDict() {
            return this;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Json> item : mItems.entrySet()) {
                // A length above 1 means an entry already follows the brace, so commas fall only
                // between entries.
                if (b.length() > 1) {
                    b.append(',');
                }
                // Wrapping the key in a Value gives it the same quoting and escaping as text
                // values.
                b.append(new Value(item.getKey())).append(':').append(item.getValue());
            }
            return b.append('}').toString();
        }
    }

    public static final class Array extends Json {
        private final ArrayList<Json> mItems = new ArrayList<>();

        public void add(Json value) {
            mItems.add(value);
        }

        public int size() {
            return mItems.size();
        }

        public Json get(int index) {
            return mItems.get(index);
        }

        @Override
        public String toString() {
            return mItems.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
        }
    }
}
